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


    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).multiply(b == null ? BigDecimal.ZERO : b);
    }

    /** A quantity or unit price at the scale (half up); no value is zero. */
    public static BigDecimal formatNumOrUnitPrice(BigDecimal value, int scale) {
        return (value == null ? BigDecimal.ZERO : value).setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    /** A plain decimal number such as "-12.5"; null or any other text is not. */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** The number with two decimals, such as "12.50". */
    public static String transToPoint(String text) {
        return new BigDecimal(text.trim()).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** True for zero and for null. */
    public static boolean compareZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** True when the values differ by more than the allowed difference. */
    public static boolean compare(BigDecimal value, BigDecimal other, BigDecimal allowed) {
        return value.subtract(other).abs().compareTo(allowed) > 0;
    }

    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    /** The value as a number: a number or numeric text as it is, anything else (null, blank, text) as zero. */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return isNumber(text) ? new BigDecimal(text) : BigDecimal.ZERO;
    }
}
