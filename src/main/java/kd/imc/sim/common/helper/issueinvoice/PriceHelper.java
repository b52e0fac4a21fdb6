package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;

/**
 * 单价、金额的位数：数电发票最多25位数字，税控发票最多16位，超长时减少小数位（四舍五入）
 */
public class PriceHelper {

    /** 数电发票单价、金额的最大位数 */
    public static final int ALL_ELE_MAX_LENGTH = 25;

    /** 按位数上限截取后的值 */
    public static BigDecimal getValue(BigDecimal value, boolean isAllEle) {
        return UnitPriceHelper.getNumValue(value, isAllEle ? ALL_ELE_MAX_LENGTH : null);
    }

    /** 金额 ÷ 数量（或 ÷ 单价），按位数上限保留 */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor, boolean isAllEle) {
        int max = isAllEle ? ALL_ELE_MAX_LENGTH : UnitPriceHelper.MAX_LENGTH;
        return getValue(amount.divide(divisor, max, java.math.RoundingMode.HALF_UP), isAllEle);
    }
}
