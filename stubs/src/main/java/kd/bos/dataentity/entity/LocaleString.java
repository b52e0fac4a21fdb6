/*
 * Stand-in for the host platform (kd.bos): a text in several languages; here one text.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    public LocaleString() {
        this(null);
    }
}
