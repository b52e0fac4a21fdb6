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

    /** Digits only. */
    public static boolean isNumber(String text) {
        return text != null && text.matches("\\d+");
    }

    /** An all-electronic invoice number: 20 digits. */
    public static boolean isAllElectricInvoiceNo(String invoiceNo) {
        return invoiceNo != null && invoiceNo.matches("\\d{20}");
    }

    /** A tax-control invoice number: 8 digits. */
    public static boolean isInvoiceNo(String invoiceNo) {
        return invoiceNo != null && invoiceNo.matches("\\d{8}");
    }

    /** A tax-control invoice code: 10 (paper) or 12 (electronic) digits. */
    public static boolean isInvoiceCode(String invoiceCode) {
        return isPaperInvoiceCode(invoiceCode) || isEtcInvoiceCode(invoiceCode);
    }

    public static boolean isEtcInvoiceCode(String invoiceCode) {
        return invoiceCode != null && invoiceCode.matches("\\d{12}");
    }

    public static boolean isPaperInvoiceCode(String invoiceCode) {
        return invoiceCode != null && invoiceCode.matches("\\d{10}");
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
