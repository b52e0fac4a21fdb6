/*
 * Replacement for the other module (kd.imc.bdm): the all-electronic issuing rules.
 */
package kd.imc.bdm.common.helper;

public class AllEleAuthHelper {

    /** A bill issued as an all-electronic paper invoice (field iselepaper "1" or true). */
    public static boolean isElePaper(Object isElePaper) {
        return isElePaper != null && ("1".equals(isElePaper.toString()) || "true".equalsIgnoreCase(isElePaper.toString()));
    }
}
