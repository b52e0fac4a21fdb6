/*
 * Replacement for the other module (kd.imc.bdm): the flags of a bill's related (filled-in) invoice,
 * a record of sim_bill_add_invoice.
 */
package kd.imc.bdm.common.constant;

public class BillRelateInvoicesConstant {

    /** iscancel: whether the relation was cancelled. */
    public static class IsCancelEnum {
        public static final String YES = "1";
        public static final String NO = "0";
    }

    /** writebacklable: whether the relation was written back to its bill. */
    public static class WriteBackEnum {
        public static final String YES = "1";
        public static final String NO = "0";
    }
}
