/*
 * Replacement for the other module (kd.imc.bdm): invoice statuses (invoicestatus): 0 normal,
 * 1 invalid, 2 fully reversed in red, 3 partly reversed in red.
 */
package kd.imc.bdm.common.constant;

public class InvoiceStatus {

    /** Invoices that still count: normal and partly reversed in red. */
    public static final String[] NormalStatusArray = {"0", "3"};
}
