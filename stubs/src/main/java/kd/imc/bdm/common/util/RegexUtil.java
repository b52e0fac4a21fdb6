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

    /** An e-mail address: name@domain.tld. */
    public static boolean isEmail(String text) {
        return text != null && text.trim().matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    /** A mainland mobile number: 11 digits starting with 1 and a digit from 3 to 9. */
    public static boolean isMobile(String text) {
        return text != null && text.trim().matches("1[3-9]\\d{9}");
    }
}
