package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 税额计算
 */
public class TaxCalcUtil {

    /**
     * 税额，保留两位小数（四舍五入）：含税金额先减扣除额，再按 金额 / (1 + 税率) × 税率 计算；不含税时为 (金额 - 扣除额) × 税率
     *
     * @param amount      金额
     * @param deduction   扣除额（差额征税），没有时为0
     * @param taxRate     税率，小数形式
     * @param taxIncluded 金额是否含税
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean taxIncluded) {
        BigDecimal rate = new BigDecimal(taxRate);
        BigDecimal base = amount.subtract(deduction == null ? BigDecimal.ZERO : deduction);
        // Example: 113 tax-included at 0.13 gives 113 × 0.13 / 1.13 = 13.00. Dividing to 10 places
        // first avoids a non-terminating quotient.
        BigDecimal tax = taxIncluded ? base.multiply(rate).divide(BigDecimal.ONE.add(rate), 10, RoundingMode.HALF_UP) : base.multiply(rate);
        return tax.setScale(2, RoundingMode.HALF_UP);
    }
}
