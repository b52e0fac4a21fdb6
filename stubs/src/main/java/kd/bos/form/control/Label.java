/*
 * Stand-in for the host platform (kd.bos): a label; the text that the code sets is shown (kept by
 * the view under "labels").
 */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        if (getView() instanceof kd.bos.host.FormView) {
            ((kd.bos.host.FormView) getView()).label(getKey(), text);
        }
    }

    public String getText() {
        return text;
    }
}
