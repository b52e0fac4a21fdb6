/*
 * Formats dates and month offsets using the system default clock and time zone.
 */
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
        // Only the year and month are kept, so the day clamping of minusMonths (a 31st moved into
        // a shorter month) never shows. A negative count moves forward.
        return LocalDate.now().minusMonths(months).format(DateTimeFormatter.ofPattern("yyyy-MM"));
    }

    /** 年月日 */
    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** 年月日时分秒 */
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** 按格式输出日期；null 时为 null */
    public static String formatDate(java.util.Date date, DateTimeFormatter formatter) {
        return date == null ? null : formatter.format(date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDateTime());
    }
}
