/*
 * Replacement for the other module (kd.imc.bdm): dates as yyyy-MM-dd texts.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DateUtils {

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** yyyy-MM-dd or yyyy-MM-dd HH:mm:ss; null for an empty text. */
    public static Date stringToDate(String text) {
        return DynamicObject.toDate(text);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
