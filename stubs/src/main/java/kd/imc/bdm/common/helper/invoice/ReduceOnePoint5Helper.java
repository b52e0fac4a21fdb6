/*
 * Replacement for the other module (kd.imc.bdm): the tax of an item under "5% simple levy reduced to
 * 1.5%": the rate applies to the amount without tax, which an amount with tax gives at 5%.
 */
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReduceOnePoint5Helper {

    /** Tax of an amount without tax. */
    public static BigDecimal getTaxAmountBHS(BigDecimal amount, BigDecimal taxRate, String goodsCode) {
        return amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /** Tax of an amount with tax: amount / 1.05 * rate. */
    public static BigDecimal getTaxAmountHS(BigDecimal amount, BigDecimal taxRate, String goodsCode) {
        return amount.multiply(taxRate).divide(new BigDecimal("1.05"), 2, RoundingMode.HALF_UP);
    }
}
