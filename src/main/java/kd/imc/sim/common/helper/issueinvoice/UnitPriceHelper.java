/*
 * Formats and divides quantities at 8 decimals, hands tax-controlled price conversions to
 * PriceHelper with the non-all-electronic scale, and trims numbers to a maximum count of digits.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数量：位数与换算，最多 8 位小数
 */
public class UnitPriceHelper {

    /** 数量按 8 位小数四舍五入，去掉末尾的 0；为 0 时报错 */
    public static String getNumStrValue(String value, String name) {
        // Rounding comes before the zero check, so 0.000000001 rounds to 0 and is rejected.
        BigDecimal num = new BigDecimal(value.trim()).setScale(8, RoundingMode.HALF_UP);
        if (num.signum() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为0", "UnitPriceHelper_0", "imc-sim-common"), name));
        }
        return num.stripTrailingZeros().toPlainString();
    }

    /** 金额除以单价得数量 */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal unitPrice) {
        if (unitPrice.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("单价不能为0", "UnitPriceHelper_1", "imc-sim-common"));
        }
        // E.g. amount 10 at unit price 3 gives 3.33333333.
        return amount.divide(unitPrice, 8, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 含税单价（税控发票位数）：有数量时为含税金额÷数量，没有时为不含税单价×(1+税率) */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal quantity, BigDecimal includeTaxAmount, BigDecimal price) {
        return PriceHelper.getTaxUnitPriceByBHS(taxRate, quantity, includeTaxAmount, price, false);
    }

    /** 不含税单价（税控发票位数）：有数量时为金额÷数量，没有时为含税单价÷(1+税率) */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal quantity, BigDecimal amount, BigDecimal includeTaxPrice) {
        return PriceHelper.getUnitPriceByHS(taxRate, quantity, amount, includeTaxPrice, false);
    }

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
        // Counts digits only and ignores sign and point, e.g. -12.345 counts as 5.
        int length = plain.toPlainString().replace("-", "").replace(".", "").length();
        // A number with no decimals is returned uncut even when it is longer than the limit, since
        // only decimals can be dropped.
        if (length <= max || plain.scale() <= 0) {
            return plain;
        }
        // Drops as many decimals as there are digits over the limit: 1.23456789012345678 has 18
        // digits and scale 17, and a limit of 16 gives scale 15, i.e. 1.234567890123457. The scale
        // never goes below 0.
        int scale = Math.max(0, plain.scale() - (length - max));
        return plain.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
