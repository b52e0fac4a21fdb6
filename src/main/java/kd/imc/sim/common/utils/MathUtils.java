package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 金额判断
 */
public class MathUtils {

    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }
}
