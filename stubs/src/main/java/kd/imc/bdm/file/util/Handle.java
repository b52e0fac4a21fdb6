/*
 * Replacement for the other module (kd.imc.bdm): value tests (null or a blank text is empty).
 */
package kd.imc.bdm.file.util;

public class Handle {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
