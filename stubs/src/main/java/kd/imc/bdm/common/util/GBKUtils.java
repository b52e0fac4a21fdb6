/*
 * Replacement for the other module (kd.imc.bdm): lengths as the tax system counts them, in GBK bytes.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

public class GBKUtils {

    public static int getGBKLength(String text) {
        return text == null ? 0 : text.getBytes(Charset.forName("GBK")).length;
    }

    /** The longest start of the text that takes at most the bytes. */
    public static String cutGBKString(String text, int bytes) {
        if (text == null) {
            return null;
        }
        StringBuilder cut = new StringBuilder();
        int length = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String c = new String(Character.toChars(cp));
            length += getGBKLength(c);
            if (length > bytes) {
                break;
            }
            cut.append(c);
            i += Character.charCount(cp);
        }
        return cut.toString();
    }
}
