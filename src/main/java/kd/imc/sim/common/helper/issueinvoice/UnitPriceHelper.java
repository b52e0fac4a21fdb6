package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数量、单价的位数：不计符号和小数点最多16位，超长时减少小数位（四舍五入）
 */
public class UnitPriceHelper {

    /** 税控发票数量、单价的最大位数 */
    public static final int MAX_LENGTH = 16;

    /**
     * 按位数上限截取，例如 1.23456789012345678 截为 1.234567890123457
     *
     * @param maxLength 位数上限，为空时为16
     */
    public static BigDecimal getNumValue(BigDecimal value, Integer maxLength) {
        int max = maxLength == null ? MAX_LENGTH : maxLength;
        BigDecimal plain = value.stripTrailingZeros();
        int length = plain.toPlainString().replace("-", "").replace(".", "").length();
        if (length <= max || plain.scale() <= 0) {
            return plain;
        }
        int scale = Math.max(0, plain.scale() - (length - max));
        return plain.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 数量 = 金额 ÷ 单价，按16位保留 */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal unitPrice) {
        return getNumValue(amount.divide(unitPrice, MAX_LENGTH, RoundingMode.HALF_UP), null);
    }
}
