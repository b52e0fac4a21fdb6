/*
 * Stand-in for the host platform (kd.bos): the in-memory store, a table per entity name. Saving
 * stores copies and loading returns copies, as a database would. Ids come from a counter, above
 * every id stored (so above the ids of records loaded from a file).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties every table (a new, empty database). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static DynamicObject newObject(String entity) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        object.set("id", 0L);
        return object;
    }

    /** Stores copies of the objects, giving an id to each one, and to each entry row, that has none. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            Object pk = key(object.getPkValue());
            TABLES.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(pk, object.copy());
        }
        return objects;
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            object.set("id", nextId());
        } else if (pk instanceof Number) {
            IDS.accumulateAndGet(((Number) pk).longValue(), Math::max);
        }
        giveRowIds(object);
    }

    /** Gives an id to each entry row that has none (as the platform does before an operation's plug-ins run). */
    public static void giveRowIds(DynamicObject object) {
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    /** Copies of the stored objects of the entity that pass all the filters, in the order stored. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            for (DynamicObject object : table.values()) {
                if (QFilter.testAll(object, filters)) {
                    out.add(object.copy());
                }
            }
        }
        return out;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        DynamicObject object = table == null || pk == null ? null : table.get(key(pk));
        return object == null ? null : object.copy();
    }

    public static synchronized int delete(String entity, Object[] pks) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        int count = 0;
        if (table != null) {
            for (Object pk : pks) {
                if (table.remove(key(pk)) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk);
        return text.matches("-?\\d{1,18}") ? (Object) Long.parseLong(text) : text;
    }
}
