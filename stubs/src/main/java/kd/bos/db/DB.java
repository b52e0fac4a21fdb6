/*
 * Stand-in for the host platform (kd.bos): the database; ids come from the store's counter. SQL
 * runs on the store where it can: "delete from T where C" and "select count(1) as A from T where C",
 * the table t_NAME being the entity NAME and a column fNAME its property NAME, C conditions joined
 * by "and" (=, !=, <>, <, <=, >, >= against ?, a quoted text or a number).
 */
package kd.bos.db;

import kd.bos.host.Store;

public final class DB {

    private DB() {
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    private static final java.util.regex.Pattern SQL = java.util.regex.Pattern.compile(
            "(?i)\\s*(delete|select\\s+count\\(1\\)\\s+as\\s+(\\w+))\\s+from\\s+t_(\\w+)(?:\\s+where\\s+(.*))?");
    private static final java.util.regex.Pattern CONDITION = java.util.regex.Pattern.compile(
            "\\s*f(\\w+)\\s*(<=|>=|!=|<>|=|<|>)\\s*('[^']*'|\\?|-?[\\d.]+)\\s*");

    /** Runs a delete; returns how many rows went. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        java.util.regex.Matcher m = parse(sql);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = Store.find(m.group(3), filters(m.group(4), params));
        return Store.delete(m.group(3), rows.stream().map(kd.bos.dataentity.entity.DynamicObject::getPkValue).toArray());
    }

    /** Runs a count: one row with the count under its alias. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        java.util.regex.Matcher m = parse(sql);
        java.util.Map<String, Object> row = new java.util.HashMap<>();
        row.put(m.group(2), (long) Store.find(m.group(3), filters(m.group(4), new Object[0])).size());
        return new kd.bos.algo.DataSet(java.util.Collections.singletonList(m.group(2)), java.util.Collections.singletonList(row));
    }

    private static java.util.regex.Matcher parse(String sql) {
        java.util.regex.Matcher m = SQL.matcher(sql.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL not understood: " + sql);
        }
        return m;
    }

    private static kd.bos.orm.query.QFilter[] filters(String where, Object[] params) {
        if (where == null || where.trim().isEmpty()) {
            return null;
        }
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        int param = 0;
        for (String part : where.split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher c = CONDITION.matcher(part);
            if (!c.matches()) {
                throw new IllegalArgumentException("condition not understood: " + part);
            }
            String value = c.group(3);
            Object v = "?".equals(value) ? params[param++] : value.startsWith("'") ? value.substring(1, value.length() - 1) : new java.math.BigDecimal(value);
            filters.add(new kd.bos.orm.query.QFilter(c.group(1), "<>".equals(c.group(2)) ? "!=" : c.group(2), v));
        }
        return filters.toArray(new kd.bos.orm.query.QFilter[0]);
    }
}
