/*
 * Stand-in for the host platform (kd.bos): text tests on values of any type (a null or a text of
 * blanks is blank; empty means null or no characters).
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumberValid(String value) {
        return value != null && value.matches("1\\d{10}");
    }

    public static boolean isEmail(String value) {
        return value != null && value.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The part from start to end, each bounded by the text; null for null. */
    public static String substring(String text, int start, int end) {
        return text == null ? null : text.substring(Math.min(start, text.length()), Math.min(end, text.length()));
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The text without leading and trailing blanks; "" for null. */
    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /** The values' texts joined by the separator. */
    public static String join(Object[] values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            joined.append(i == 0 ? "" : separator).append(values[i]);
        }
        return joined.toString();
    }

    /** The text without leading and trailing blanks; null stays null. */
    public static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
