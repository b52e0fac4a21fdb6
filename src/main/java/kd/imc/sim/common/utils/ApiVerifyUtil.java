/*
 * Builds the lists of accepted tax rates in three spellings, all derived from the TaxRate enum's
 * rate strings, and normalizes a decimal rate text.
 */
package kd.imc.sim.common.utils;

import java.util.Arrays;

import kd.imc.bdm.common.constant.TaxRate;

/**
 * 接口参数校验
 */
public class ApiVerifyUtil {

    /**
     * 合法的税率（小数形式，如 0.13）
     */
    public static String[] getFloatTaxRate() {
        return Arrays.stream(TaxRate.values()).map(TaxRate::getRateValue).toArray(String[]::new);
    }

    /**
     * 合法税率的百分数写法（如 13%）
     */
    public static String[] getPercentTaxRate() {
        // Shifts the point two places and strips zeros. toPlainString keeps 0.10 as 10 rather than
        // 1E+1, so 0.13 becomes 13% and 0.10 becomes 10%.
        return Arrays.stream(getFloatTaxRate()).map(r -> new java.math.BigDecimal(r).movePointRight(2).stripTrailingZeros().toPlainString() + "%")
                .toArray(String[]::new);
    }

    /**
     * 合法税率的整数写法（百分点，如 13）
     */
    public static String[] getIntTaxRate() {
        return Arrays.stream(getPercentTaxRate()).map(r -> r.substring(0, r.length() - 1)).toArray(String[]::new);
    }

    /**
     * 小数税率去掉末尾的零（0.130 为 0.13），其他写法原样返回
     */
    public static String getStandardTaxRateOrOriginalValue(String taxRate) {
        // Only text of the form 0.digits after trimming is normalized. Null, 13% or 1 come back as
        // given and untrimmed, while 0.000 strips down to 0.
        if (taxRate == null || !taxRate.trim().matches("0\\.\\d+")) {
            return taxRate;
        }
        java.math.BigDecimal rate = new java.math.BigDecimal(taxRate.trim()).stripTrailingZeros();
        return rate.signum() == 0 ? "0" : rate.toPlainString();
    }
}
