/*
 * Replacement for the other module (kd.imc.bdm): lengths as the tax system counts them, in GBK bytes.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

public class GBKUtils {

    public static int getGBKLength(String text) {
        return text == null ? 0 : text.getBytes(Charset.forName("GBK")).length;
    }

    /** The text cut to at most maxBytes GBK bytes, never in the middle of a character. */
    public static String cutGBKString(String text, int maxBytes) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < text.length(); i++) {
            String one = text.substring(i, i + 1);
            bytes += getGBKLength(one);
            if (bytes > maxBytes) {
                break;
            }
            out.append(one);
        }
        return out.toString();
    }
}
