/*
 * Sign tests on BigDecimal that handle null explicitly. signum makes 0.00 count as zero, where
 * equals(BigDecimal.ZERO) would not.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 金额运算
 */
public class MathUtils {

    /** 为零（不论精度）；null 不为零 */
    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    /**
     * True only for a non-null value below zero.
     */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    /** 为null或为零 */
    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
