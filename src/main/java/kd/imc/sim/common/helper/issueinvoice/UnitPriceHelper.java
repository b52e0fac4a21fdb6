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
        return amount.divide(unitPrice, 8, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
