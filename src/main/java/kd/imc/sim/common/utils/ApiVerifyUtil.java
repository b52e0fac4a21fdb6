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
}
