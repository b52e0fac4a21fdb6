/*
 * Replacement for the other module (kd.imc.bdm): lengths as the tax system counts them, in GBK bytes.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    public static int getGBKLength(String text) {
        return text == null ? 0 : text.getBytes(GBK).length;
    }

    /** The longest start of the text that takes at most the bytes in GBK. */
    public static String cutGBKString(String text, int bytes) {
        if (text == null) {
            return null;
        }
        int end = 0;
        int length = 0;
        while (end < text.length()) {
            int next = String.valueOf(text.charAt(end)).getBytes(GBK).length;
            if (length + next > bytes) {
                break;
            }
            length += next;
            end++;
        }
        return text.substring(0, end);
    }
}
