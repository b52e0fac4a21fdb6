/*
 * Stand-in for the host platform (kd.bos): queries on the in-memory store. A result row holds the
 * selected fields under the names as written (or their alias after "as"); selecting a field of an
 * entry gives one row for each entry row, and of a sub-entry (ENTRY.SUB.FIELD) one for each of its rows.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = Store.find(entityName, filters);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : found) {
            rows.addAll(project(object, selectFields, rowType));
        }
        sort(rows, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }

    private static List<DynamicObject> project(DynamicObject object, String selectFields, DynamicObjectType rowType) {
        List<DynamicObject> out = new ArrayList<>();
        String[] fields = selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())
                ? object.values().keySet().toArray(new String[0]) : selectFields.split(",");
        String entry = null;
        for (String field : fields) {
            String name = field.trim().split("\\s+")[0];
            int dot = name.indexOf('.');
            if (dot > 0 && object.get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = name.substring(0, dot);
                break;
            }
        }
        List<DynamicObject> entryRows = new ArrayList<>();
        if (entry == null) {
            entryRows.add(null);
        } else {
            entryRows.addAll(object.getDynamicObjectCollection(entry));
        }
        String sub = subEntry(entry, entryRows, fields);
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            List<DynamicObject> subRows = sub == null ? new ArrayList<>() : new ArrayList<>(entryRow.getDynamicObjectCollection(sub));
            if (subRows.isEmpty()) {
                subRows.add(null);
            }
            subRows.forEach(subRow -> pairs.add(new DynamicObject[]{entryRow, subRow}));
        }
        for (DynamicObject[] pair : pairs) {
            DynamicObject entryRow = pair[0];
            DynamicObject row = new DynamicObject(rowType);
            for (String field : fields) {
                String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                String name = parts[0].trim();
                String alias = parts.length > 1 ? parts[1].trim() : name;
                Object value;
                if (sub != null && name.startsWith(entry + "." + sub + ".")) {
                    value = pair[1] == null ? null : pair[1].get(name.substring(entry.length() + sub.length() + 2));
                } else if (entry != null && name.startsWith(entry + ".")) {
                    value = entryRow.get(name.substring(entry.length() + 1));
                } else {
                    value = object.get(name);
                }
                row.set(alias, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            out.add(row);
        }
        return out;
    }

    /** Sorts by an order clause such as "createtime desc, billno". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        rows.sort(comparator);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The first sub-entry of the entry that a field selects (ENTRY.SUB.FIELD): one row for each of its rows. */
    private static String subEntry(String entry, List<DynamicObject> entryRows, String[] fields) {
        for (String field : fields) {
            String name = field.trim().split("\\s+")[0];
            String[] names = name.split("\\.");
            if (entry != null && names.length > 2 && names[0].equals(entry)
                    && entryRows.stream().anyMatch(r -> r.get(names[1]) instanceof DynamicObjectCollection)) {
                return names[1];
            }
        }
        return null;
    }

    /** The query's rows as a data set, its columns the selected fields (or their aliases). */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            columns.add(parts[parts.length - 1].trim());
        }
        return kd.bos.algo.DataSet.of(columns, query(entityName, selectFields, filters, orderBy));
    }
}
