/*
 * Replacement for the other module (kd.imc.bdm): texts measured in GBK bytes, as the tax devices
 * count them.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    /** The text cut to at most maxBytes GBK bytes, never in the middle of a character. */
    public static String cutGBKString(String text, int maxBytes) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < text.length(); i++) {
            String one = text.substring(i, i + 1);
            bytes += one.getBytes(GBK).length;
            if (bytes > maxBytes) {
                break;
            }
            out.append(one);
        }
        return out.toString();
    }
}
