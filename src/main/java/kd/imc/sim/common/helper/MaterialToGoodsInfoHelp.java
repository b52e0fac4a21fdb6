package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 物料与开票商品的换算：开票数量 = 原数量 × 型号换算率（modelnumrate）
 */
public class MaterialToGoodsInfoHelp {

    /** 由开票数量反算原数量；换算率为空或为零时原数量即开票数量 */
    public static BigDecimal gerOriNum(BigDecimal modelNumRate, BigDecimal num) {
        if (num == null) {
            return BigDecimal.ZERO;
        }
        if (modelNumRate == null || modelNumRate.signum() == 0) {
            return num;
        }
        return num.divide(modelNumRate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
