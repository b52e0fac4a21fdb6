/*
 * Replacement for the other module (kd.imc.bdm): dates as text (yyyy-MM-dd unless a pattern is given).
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DateUtils {

    /** The date in the pattern; null for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** yyyy-MM-dd or yyyy-MM-dd HH:mm:ss; null for an empty text. */
    public static Date stringToDate(String text) {
        return DynamicObject.toDate(text);
    }

    /** The date moved by the number of days (negative: back). */
    public static Date addDay(Date date, int days) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
