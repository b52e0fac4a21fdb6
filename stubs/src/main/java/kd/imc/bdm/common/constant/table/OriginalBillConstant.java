/*
 * Replacement for the other module (kd.imc.bdm): rules on original bills (sim_original_bill).
 */
package kd.imc.bdm.common.constant.table;

public class OriginalBillConstant {

    /**
     * Source types (field billsourcetype) other than the normal bill "A": red-flush (B), void (C)
     * and reopen (D) bills, which only some actions accept.
     */
    public static boolean isSpecialSourcType(Object billSourceType) {
        return billSourceType != null && !billSourceType.toString().isEmpty() && !"A".equals(billSourceType.toString());
    }
}
