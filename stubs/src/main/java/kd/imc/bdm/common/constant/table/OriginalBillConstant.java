/*
 * Replacement for the other module (kd.imc.bdm): constants of the original bill.
 */
package kd.imc.bdm.common.constant.table;

public class OriginalBillConstant {

    /** Bills of these source types (B, C: made by another system) may come without a number. */
    public static boolean isSpecialSourcType(Object billSourceType) {
        return "B".equals(billSourceType) || "C".equals(billSourceType);
    }
}
