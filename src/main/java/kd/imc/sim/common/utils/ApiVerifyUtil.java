package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 接口数据校验：合法税率的写法
 */
public class ApiVerifyUtil {

    private static final String[] PERCENT = {"0%", "1%", "1.5%", "3%", "5%", "6%", "9%", "10%", "11%", "13%", "16%", "17%"};
    private static final String[] INT = {"0", "1", "3", "5", "6", "9", "10", "11", "13", "16", "17"};
    private static final String[] FLOAT = {"0", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09", "0.1", "0.11", "0.13", "0.16", "0.17"};

    /** 百分数写法 */
    public static String[] getPercentTaxRate() {
        return PERCENT.clone();
    }

    /** 整数写法（百分点） */
    public static String[] getIntTaxRate() {
        return INT.clone();
    }

    /** 小数写法 */
    public static String[] getFloatTaxRate() {
        return FLOAT.clone();
    }

    /** 小数税率去掉末尾的零（0.130为0.13），其他写法原样返回 */
    public static String getStandardTaxRateOrOriginalValue(String taxRate) {
        if (taxRate == null || !taxRate.trim().matches("0\\.\\d+")) {
            return taxRate;
        }
        BigDecimal rate = new BigDecimal(taxRate.trim()).stripTrailingZeros();
        return rate.signum() == 0 ? "0" : rate.toPlainString();
    }
}
