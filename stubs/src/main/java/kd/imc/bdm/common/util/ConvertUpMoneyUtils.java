/*
 * Replacement for the other module (kd.imc.bdm): an amount written in Chinese capitals, as on an
 * invoice (e.g. 1130.5 is 壹仟壹佰叁拾圆伍角, 100 is 壹佰圆).
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ConvertUpMoneyUtils {

    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] GROUPS = {"", "万", "亿", "万亿"};

    public static String toChinese(String amount) {
        BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        String sign = value.signum() < 0 ? "负" : "";
        value = value.abs();
        long yuan = value.longValue();
        int cents = value.subtract(new BigDecimal(yuan)).movePointRight(2).intValue();
        StringBuilder out = new StringBuilder();
        if (yuan > 0) {
            out.append(integer(yuan)).append("圆");
        }
        if (cents / 10 > 0) {
            out.append(DIGITS.charAt(cents / 10)).append("角");
        } else if (cents % 10 > 0 && yuan > 0) {
            out.append("零");
        }
        if (cents % 10 > 0) {
            out.append(DIGITS.charAt(cents % 10)).append("分");
        }
        return out.length() == 0 ? "零圆" : sign + out;
    }

    private static String integer(long value) {
        StringBuilder out = new StringBuilder();
        boolean zero = false;
        for (int g = 3; g >= 0; g--) {
            int group = (int) (value / (long) Math.pow(10000, g) % 10000);
            if (group == 0) {
                zero = out.length() > 0;
                continue;
            }
            if (zero || out.length() > 0 && group < 1000) {
                out.append('零');
            }
            out.append(group(group)).append(GROUPS[g]);
            zero = false;
        }
        return out.toString();
    }

    /** A group of up to four digits, a zero inside written once (e.g. 1005 is 壹仟零伍). */
    private static String group(int value) {
        StringBuilder out = new StringBuilder();
        boolean zero = false;
        for (int pos = 3; pos >= 0; pos--) {
            int d = value / (int) Math.pow(10, pos) % 10;
            if (d == 0) {
                zero = out.length() > 0;
                continue;
            }
            if (zero) {
                out.append('零');
                zero = false;
            }
            out.append(DIGITS.charAt(d)).append(UNITS[pos]);
        }
        return out.toString();
    }
}
