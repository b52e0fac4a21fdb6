/*
 * Stand-in for the host platform (kd.bos): string checks of the ORM layer.
 */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
