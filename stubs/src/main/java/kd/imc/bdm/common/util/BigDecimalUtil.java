/*
 * Replacement for the other module (kd.imc.bdm): amounts where a null counts as zero.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

    public static BigDecimal abs(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.abs();
    }

    public static boolean greaterZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    /** True for zero and for null. */
    public static boolean compareZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }
}
