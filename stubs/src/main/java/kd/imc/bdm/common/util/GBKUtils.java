/*
 * Replacement for the other module (kd.imc.bdm): lengths as the tax system counts them, in GBK bytes.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

public class GBKUtils {

    public static int getGBKLength(String text) {
        return text == null ? 0 : text.getBytes(Charset.forName("GBK")).length;
    }
}
