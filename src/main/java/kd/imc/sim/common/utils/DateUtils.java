package kd.imc.sim.common.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当前月往前推 months 个月的年月，如 2024-05 推 1 个月为 "2024-04"
     */
    public static String getminusMonths(int months) {
        return LocalDate.now().minusMonths(months).format(DateTimeFormatter.ofPattern("yyyy-MM"));
    }
}
