package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 单价与数量
 */
public class PriceHelper {

    /**
     * 金额除以数量得单价（或除以单价得数量）：全电发票保留13位小数，税控发票8位，去掉末尾的零；除数为零时为零
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor, boolean isAllEle) {
        if (amount == null || divisor == null || divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return amount.divide(divisor, isAllEle ? 13 : 8, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
