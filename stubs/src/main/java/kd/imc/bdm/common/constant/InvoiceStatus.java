/*
 * Replacement for the other module (kd.imc.bdm): invoice statuses (field invoicestatus).
 */
package kd.imc.bdm.common.constant;

public class InvoiceStatus {

    /** Normal (0), and red-flushed in part (5), which can still be flushed. */
    public static final String[] NormalStatusArray = {"0", "5"};
}
