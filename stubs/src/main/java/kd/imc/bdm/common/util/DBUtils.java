/*
 * Replacement for the other module (kd.imc.bdm): helpers for queries.
 */
package kd.imc.bdm.common.util;

public class DBUtils {

    /** The fields as one select list, separated by commas. */
    public static String getQueryFields(String[] fields) {
        return String.join(",", fields);
    }
}
