/*
 * Replacement for the other module (kd.imc.bdm): format checks.
 */
package kd.imc.bdm.common.util;

public class RegexUtil {

    /**
     * A taxpayer number: 15, 17, 18 or 20 digits or capital letters; with idCard also a resident
     * identity card number (17 digits and a digit or X).
     */
    public static boolean isNsrsbh(String taxNo, boolean idCard) {
        return taxNo != null && (taxNo.matches("[0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20}") || idCard && taxNo.matches("\\d{17}[0-9X]"));
    }
}
