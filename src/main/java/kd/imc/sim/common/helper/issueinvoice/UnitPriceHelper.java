package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 含税与不含税单价的换算
 */
public class UnitPriceHelper {

    /** 按金额与单价算数量，保留8位小数 */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal unitPrice) {
        return PriceHelper.calcPriceOrNum(amount, unitPrice, false);
    }

    /** 含税单价：有数量时为含税金额÷数量，没有时为不含税单价×(1+税率) */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal quantity, BigDecimal includeTaxAmount, BigDecimal price) {
        if (quantity.signum() == 0) {
            return price.multiply(BigDecimal.ONE.add(taxRate)).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return PriceHelper.calcPriceOrNum(includeTaxAmount, quantity, false);
    }

    /** 不含税单价：有数量时为金额÷数量，没有时为含税单价÷(1+税率) */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal quantity, BigDecimal amount, BigDecimal includeTaxPrice) {
        if (quantity.signum() == 0) {
            return PriceHelper.calcPriceOrNum(includeTaxPrice, BigDecimal.ONE.add(taxRate), false);
        }
        return PriceHelper.calcPriceOrNum(amount, quantity, false);
    }
}
