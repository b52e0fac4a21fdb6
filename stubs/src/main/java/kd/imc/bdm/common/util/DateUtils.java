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

    public static Date addHour(Date date, int hours) {
        return add(date, java.util.Calendar.HOUR_OF_DAY, hours);
    }

    /** A date text (yyyy-MM-dd, yyyy-MM-dd HH:mm:ss, yyyyMMdd or yyyyMMddHHmmss); null when empty. */
    public static Date handleDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        return t.matches("\\d{8}(\\d{6})?") ? stringToDate(t, t.length() == 8 ? "yyyyMMdd" : "yyyyMMddHHmmss") : stringToDate(t);
    }

    /** The text in the pattern; null when empty or not a date. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return text == null || text.isEmpty() ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** True for no date or a date at midnight. */
    public static boolean isNullOrStartOfDay(Date date) {
        return date == null || date.equals(trunc(date));
    }

    /** The date (now for null) at the start of its hour. */
    public static Date getAWholeHour(Date date) {
        long time = (date == null ? new Date() : date).getTime();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** True when the time of day of the first date is from 0 to under the minutes after that of the second. */
    public static boolean getHourTimeDiff(Date date, Date other, int minutes) {
        if (date == null || other == null) {
            return false;
        }
        long diff = Math.floorMod((date.getTime() - other.getTime()) / 60000, 24 * 60);
        return diff < minutes;
    }

    /** Compares the days of the dates (times of day left out): negative, 0 or positive. */
    public static int compare(Date date, Date other) {
        return format(date).compareTo(format(other));
    }

    /** The start of the day of the date. */
    public static Date trunc(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date text in one pattern rewritten in another; null when it does not parse. */
    public static String dateFormatStringToString(String text, String fromPattern, String toPattern) {
        try {
            return text == null ? null : new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(text));
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static Date add(Date date, int field, int amount) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMonth(Date date, int months) {
        return add(date, java.util.Calendar.MONTH, months);
    }

    /** The first day of the date's month, at its start. */
    public static Date getFirstDateOfMonth(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The last day of the date's month, at its start. */
    public static Date getLastDateOfMonth(Date date) {
        return addDay(addMonth(getFirstDateOfMonth(date), 1), -1);
    }

    /** Whole days from the day of the first date to the day of the second. */
    public static long timeDifferenceDay(Date start, Date end) {
        return Math.round((trunc(end).getTime() - trunc(start).getTime()) / 86400000.0);
    }

    /** The date's day at 23:59:59. */
    public static Date getDayEnd(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 23);
        calendar.set(java.util.Calendar.MINUTE, 59);
        calendar.set(java.util.Calendar.SECOND, 59);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
