/*
 * Replacement for the other module (kd.imc.bdm): random texts of lower-case letters and/or digits.
 */
package kd.imc.bdm.common.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomString {

    public static String nextString(int length, boolean letters, boolean digits) {
        String chars = (letters ? "abcdefghijklmnopqrstuvwxyz" : "") + (digits || !letters ? "0123456789" : "");
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return out.toString();
    }

    /** A random text of the length, of letters and digits. */
    public static String getRandom(int length) {
        return nextString(length, true, true);
    }
}
