/*
 * Replacement for the other module (kd.imc.bdm): rules of special invoice kinds.
 */
package kd.imc.bdm.common.util;

public class TaxUtils {

    /** The purchase invoice of farm products (special type 02), where the buyer issues it. */
    public static boolean isPurchaseInvoice(String specialType) {
        return "02".equals(specialType);
    }
}
