/*
 * Replacement for the other module (kd.imc.bdm): invoice statuses (field invoicestatus): 0 normal,
 * 2 invalid, 5 red-flushed in part, 6 red-flushed in full.
 */
package kd.imc.bdm.common.constant;

public class InvoiceStatus {

    /** Normal (0), and red-flushed in part (5), which can still be flushed. */
    public static final String[] NormalStatusArray = {"0", "5"};

    /** Every status but invalid: normal and red-flushed in part or in full. */
    public static final String[] NotInvalidArray = {"0", "5", "6"};

    /** Normal or red-flushed in part. */
    public static boolean isNormalInvIncludePartRed(String invoiceStatus) {
        return java.util.Arrays.asList(NormalStatusArray).contains(invoiceStatus);
    }
}
