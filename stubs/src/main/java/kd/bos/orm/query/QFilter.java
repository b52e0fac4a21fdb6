/*
 * Stand-in for the host platform (kd.bos): a filter on an entity's properties, evaluated for real
 * against the in-memory store. A dotted property walks into a referenced object; a property of an
 * entry matches when any row matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private Object value;
    /** The filters joined to this one, in the order joined; each is evaluated on the result so far. */
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            joined.add(other);
            joinedByAnd.add(true);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            joined.add(other);
            joinedByAnd.add(false);
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < joined.size(); i++) {
            copy.joined.add(joined.get(i).copy());
            copy.joinedByAnd.add(joinedByAnd.get(i));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter[] toArray(QFilter... filters) {
        return filters;
    }

    /** True when the object passes this filter: its own condition, then each joined filter in order. */
    public boolean test(DynamicObject object) {
        boolean result = testOwn(object);
        for (int i = 0; i < joined.size(); i++) {
            result = joinedByAnd.get(i) ? result && joined.get(i).test(object) : result || joined.get(i).test(object);
        }
        return result;
    }

    /** True when the object passes every filter of the array (null filters are skipped). */
    public static boolean testAll(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject object) {
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> actuals = valuesOf(object, property);
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp) || "not like".equals(cp);
        for (Object actual : actuals) {
            if (compare(actual)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(actual, value);
            case "in":
            case "not in":
                for (Object v : asCollection(value)) {
                    if (same(actual, v)) {
                        return true;
                    }
                }
                return false;
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            case "like":
            case "not like":
                return actual != null && likePattern(String.valueOf(value)).matcher(text(actual)).matches();
            case "ftlike":
                return actual != null && text(actual).contains(String.valueOf(value).replace("%", ""));
            case "is null":
            case "is not null":
                return actual == null || text(actual).isEmpty();
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) value).forEach(list::add);
            return list;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** The values that a dotted property reaches in the object, one for each entry row it passes. */
    public static List<Object> valuesOf(DynamicObject object, String property) {
        List<Object> out = new ArrayList<>();
        if (object.containsProperty(property)) {
            out.add(plain(object.get(property)));
            return out;
        }
        int dot = property.indexOf('.');
        if (dot < 0) {
            out.add(plain(object.get(property)));
            return out;
        }
        Object head = object.get(property.substring(0, dot));
        String rest = property.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                out.addAll(valuesOf(row, rest));
            }
            if (out.isEmpty()) {
                out.add(null);
            }
        } else if (head instanceof DynamicObject) {
            out.addAll(valuesOf((DynamicObject) head, rest));
        } else {
            out.add(null);
        }
        return out;
    }

    private static Object plain(Object value) {
        if (value instanceof java.time.LocalDateTime) {
            // a date and time of the java.time kind compares as the platform's date
            return Date.from(((java.time.LocalDateTime) value).atZone(java.time.ZoneId.systemDefault()).toInstant());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String text(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return (a == null || text(a).isEmpty()) && (b == null || text(b).isEmpty());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        return text(a).equals(text(b));
    }

    static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        if (!text.isEmpty() && text.matches("-?\\d+(\\.\\d+)?") && !(text.length() > 1 && text.startsWith("0") && !text.startsWith("0."))) {
            return new BigDecimal(text);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("(" + property + " " + cp + " " + literal(value));
        for (int i = 0; i < joined.size(); i++) {
            out.append(joinedByAnd.get(i) ? " and " : " or ").append(joined.get(i));
        }
        return out.append(")").toString();
    }

    /** A value as the filter's text shows it: 'text', a number, null, or (a,b) for several. */
    private static String literal(Object value) {
        value = plain(value);
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            StringBuilder out = new StringBuilder("(");
            for (Object v : asCollection(value)) {
                out.append(out.length() > 1 ? "," : "").append(literal(v));
            }
            return out.append(")").toString();
        }
        String text = value instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    private static final String[] OPERATORS = {"is not null", "is null", "not like", "not in", "ftlike", "like", "in", ">=", "<=", "!=", "<>", "=", ">", "<"};

    /** The filter that the text of toString shows. */
    public static QFilter parse(String text) {
        int[] at = {0};
        QFilter filter = parse(text, at);
        if (text.substring(at[0]).trim().length() > 0) {
            throw new IllegalArgumentException("filter text not understood: " + text);
        }
        return filter;
    }

    private static QFilter parse(String text, int[] at) {
        expect(text, at, "(");
        int space = text.indexOf(' ', at[0]);
        String property = text.substring(at[0], space);
        at[0] = space + 1;
        String operator = null;
        for (String o : OPERATORS) {
            if (text.startsWith(o + " ", at[0])) {
                operator = o;
                break;
            }
        }
        if (operator == null) {
            throw new IllegalArgumentException("no operator at " + at[0] + ": " + text);
        }
        at[0] += operator.length() + 1;
        QFilter filter = new QFilter(property, operator, value(text, at));
        while (true) {
            skip(text, at);
            if (text.startsWith(")", at[0])) {
                at[0]++;
                return filter;
            }
            boolean and = text.startsWith("and ", at[0]);
            at[0] += and ? 4 : 3;
            skip(text, at);
            QFilter joinedFilter = parse(text, at);
            if (and) {
                filter.and(joinedFilter);
            } else {
                filter.or(joinedFilter);
            }
        }
    }

    private static Object value(String text, int[] at) {
        skip(text, at);
        if (text.startsWith("'", at[0])) {
            StringBuilder out = new StringBuilder();
            int i = at[0] + 1;
            while (!(text.charAt(i) == '\'' && (i + 1 >= text.length() || text.charAt(i + 1) != '\''))) {
                out.append(text.charAt(i));
                i += text.charAt(i) == '\'' ? 2 : 1;
            }
            at[0] = i + 1;
            return out.toString();
        }
        if (text.startsWith("(", at[0])) {
            at[0]++;
            List<Object> values = new ArrayList<>();
            while (!text.startsWith(")", at[0])) {
                values.add(value(text, at));
                if (text.startsWith(",", at[0])) {
                    at[0]++;
                }
            }
            at[0]++;
            return values.toArray();
        }
        int end = at[0];
        while (end < text.length() && " ),".indexOf(text.charAt(end)) < 0) {
            end++;
        }
        String word = text.substring(at[0], end);
        at[0] = end;
        if ("null".equals(word)) {
            return null;
        }
        if ("true".equals(word) || "false".equals(word)) {
            return Boolean.valueOf(word);
        }
        return new BigDecimal(word);
    }

    private static void skip(String text, int[] at) {
        while (at[0] < text.length() && text.charAt(at[0]) == ' ') {
            at[0]++;
        }
    }

    private static void expect(String text, int[] at, String what) {
        skip(text, at);
        if (!text.startsWith(what, at[0])) {
            throw new IllegalArgumentException("expected " + what + " at " + at[0] + ": " + text);
        }
        at[0] += what.length();
    }

    /** The values of a collection or an array, or the one value. */
    public static List<Object> asList(Object value) {
        return new ArrayList<>(asCollection(value));
    }
}
