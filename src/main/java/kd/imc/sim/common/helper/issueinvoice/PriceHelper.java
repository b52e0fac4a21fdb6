/*
 * Rounds and derives unit prices at a scale that depends on the invoice kind: 13 decimals for
 * all-electronic invoices and 8 otherwise. A price given as a string is rounded and must not be
 * zero. A derived price divides an amount by a quantity or, when the quantity is zero, converts
 * between tax-inclusive and tax-exclusive price with the tax rate. getValue hands digit-length
 * trimming to UnitPriceHelper.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单价：位数与换算。税控发票单价最多 16 位、8 位小数，数电票最多 25 位、13 位小数（含小数点）
 */
public class PriceHelper {

    public static int getMaxPriceAllLen(boolean isAllEle) {
        return isAllEle ? 25 : 16;
    }

    private static int scale(boolean isAllEle) {
        return isAllEle ? 13 : 8;
    }

    /** 单价按位数四舍五入，去掉末尾的 0；为 0 时报错 */
    public static String getStrValue(String value, String name, boolean isAllEle) {
        // Rounding half-up happens before the zero check, so e.g. 0.000000004 at scale 8 becomes 0
        // and is rejected; input " 12.50 " returns 12.5.
        BigDecimal price = new BigDecimal(value.trim()).setScale(scale(isAllEle), RoundingMode.HALF_UP);
        if (price.signum() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为0", "PriceHelper_0", "imc-sim-common"), name));
        }
        return price.stripTrailingZeros().toPlainString();
    }

    /** 金额除以数量得单价 */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal num, boolean isAllEle) {
        // A zero quantity is rejected before any division.
        if (num.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("数量不能为0", "PriceHelper_1", "imc-sim-common"));
        }
        // E.g. amount 100 with quantity 3 at scale 8 gives 33.33333333.
        return amount.divide(num, scale(isAllEle), RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 含税单价：价税合计除以数量；无数量时为不含税单价乘以（1+税率） */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount, BigDecimal unitPrice, boolean isAllEle) {
        // The rate is a fraction: with no quantity, unit price 100 at rate 0.13 gives 100 × 1.13 =
        // 113 after stripping zeros.
        if (num.signum() == 0) {
            return unitPrice.multiply(BigDecimal.ONE.add(taxRate)).setScale(scale(isAllEle), RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return calcPriceOrNum(taxAmount, num, isAllEle);
    }

    /** 不含税单价：不含税金额除以数量；无数量时为含税单价除以（1+税率） */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount, BigDecimal unitPrice, boolean isAllEle) {
        if (num.signum() == 0) {
            // E.g. 113 / (1 + 0.13) gives 100 after stripping zeros.
            return unitPrice.divide(BigDecimal.ONE.add(taxRate), scale(isAllEle), RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return calcPriceOrNum(amount, num, isAllEle);
    }

    /** 数电发票单价、金额的最大位数 */
    public static final int ALL_ELE_MAX_LENGTH = 25;

    /** 按位数上限截取后的值 */
    public static BigDecimal getValue(BigDecimal value, boolean isAllEle) {
        // When the invoice is not all-electronic, null is passed, so UnitPriceHelper's 16-digit
        // limit applies.
        return UnitPriceHelper.getNumValue(value, isAllEle ? ALL_ELE_MAX_LENGTH : null);
    }
}
