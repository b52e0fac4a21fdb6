/*
 * Stand-in for the host platform (kd.bos): a data set held in memory, its rows in order. Each
 * operation gives a new set. A filter is the text of a QFilter (QFilter.parse); a select column is
 * a name, "NAME as ALIAS" or "'TEXT' as ALIAS"; union appends the other set's rows by position;
 * groupBy sums columns and counts rows ("count") per group, in the order each group first comes.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> columns;
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** A set of the objects' values of the columns. */
    public static DataSet of(List<String> columns, List<DynamicObject> objects) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach(c -> row.put(c, object.get(c)));
            rows.add(row);
        }
        return new DataSet(columns, rows);
    }

    public List<String> getColumns() {
        return columns;
    }

    public DataSet copy() {
        List<Map<String, Object>> copied = new ArrayList<>();
        rows.forEach(r -> copied.add(new LinkedHashMap<>(r)));
        return new DataSet(new ArrayList<>(columns), copied);
    }

    public DataSet filter(String expression) {
        QFilter filter = QFilter.parse(expression);
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(new DynamicObjectType("row"));
            row.forEach(object::set);
            if (filter.test(object)) {
                kept.add(new LinkedHashMap<>(row));
            }
        }
        return new DataSet(new ArrayList<>(columns), kept);
    }

    public DataSet select(String[] expressions) {
        List<String> names = new ArrayList<>();
        List<Map<String, Object>> selected = new ArrayList<>();
        rows.forEach(r -> selected.add(new LinkedHashMap<>()));
        for (String expression : expressions) {
            String[] parts = expression.trim().split("\\s+(?i:as)\\s+");
            String source = parts[0].trim();
            String name = parts.length > 1 ? parts[1].trim() : source;
            names.add(name);
            for (int i = 0; i < rows.size(); i++) {
                Object value = source.startsWith("'") ? source.substring(1, source.length() - 1).replace("''", "'") : rows.get(i).get(source);
                selected.get(i).put(name, value);
            }
        }
        return new DataSet(names, selected);
    }

    public DataSet select(String expressions) {
        return select(expressions.split(","));
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = copy().rows;
        for (Map<String, Object> row : other.rows) {
            Map<String, Object> mapped = new LinkedHashMap<>();
            List<Object> values = new ArrayList<>(row.values());
            for (int i = 0; i < columns.size(); i++) {
                mapped.put(columns.get(i), i < values.size() ? values.get(i) : null);
            }
            all.add(mapped);
        }
        return new DataSet(new ArrayList<>(columns), all);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(Arrays.asList(fields));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call here starts a new pass over all rows and does not share the hasNext/next
        // cursor. The platform's DataSet is used up by one pass and needs copy() to be read again.
        return rows.stream().map(Row::new).iterator();
    }

    /**
     * close releases nothing here, and the rows stay readable after it. The platform's DataSet
     * frees its resources on close.
     */
    @Override
    public void close() {
    }

    /** The groups of a groupBy, with the sums and count asked for. */
    public class GroupbyDataSet {

        private final List<String> keys;
        private final List<String> sums = new ArrayList<>();
        private boolean count;

        GroupbyDataSet(List<String> keys) {
            this.keys = keys;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public GroupbyDataSet count() {
            count = true;
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                List<Object> key = new ArrayList<>();
                keys.forEach(k -> key.add(row.get(k)));
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> g = new LinkedHashMap<>();
                    keys.forEach(f -> g.put(f, row.get(f)));
                    sums.forEach(f -> g.put(f, BigDecimal.ZERO));
                    if (count) {
                        g.put("count", 0L);
                    }
                    return g;
                });
                for (String f : sums) {
                    Object value = row.get(f);
                    group.put(f, ((BigDecimal) group.get(f)).add(value == null ? BigDecimal.ZERO : DynamicObject.toBigDecimal(value)));
                }
                if (count) {
                    group.put("count", (Long) group.get("count") + 1);
                }
            }
            List<String> names = new ArrayList<>(keys);
            names.addAll(sums);
            if (count) {
                names.add("count");
            }
            return new DataSet(names, new ArrayList<>(groups.values()));
        }
    }
}
