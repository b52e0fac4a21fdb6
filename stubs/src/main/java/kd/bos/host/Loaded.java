/*
 * Stand-in for the host platform (kd.bos): what an object loaded with a list of fields was when it
 * was loaded, so that an update of it writes, as the platform's does, the fields it was loaded with
 * and those changed since, and leaves the others as the store holds them now.
 */
package kd.bos.host;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class Loaded {

    private static final Map<DynamicObject, Object[]> LOADED = Collections.synchronizedMap(new WeakHashMap<>());

    private Loaded() {
    }

    /** Notes the objects loaded with the fields (a comma list; none noted without one); returns them. */
    public static DynamicObject[] note(DynamicObject[] objects, String selectFields) {
        if (selectFields != null && !selectFields.trim().isEmpty()) {
            Set<String> fields = new HashSet<>();
            for (String field : selectFields.split(",")) {
                fields.add(field.trim().split("\\.")[0]);
            }
            for (DynamicObject object : objects) {
                if (object != null) {
                    LOADED.put(object, new Object[]{fields, object.copy()});
                }
            }
        }
        return objects;
    }

    /** The object as an update stores it: onto the stored record, its loaded fields and those changed since the load. */
    @SuppressWarnings("unchecked")
    public static DynamicObject toUpdate(DynamicObject object) {
        Object[] loaded = LOADED.get(object);
        DynamicObject stored = loaded == null ? null : Store.get(object.getDataEntityType().getName(), object.getPkValue());
        if (stored == null) {
            return object;
        }
        Set<String> fields = (Set<String>) loaded[0];
        DynamicObject before = (DynamicObject) loaded[1];
        for (Map.Entry<String, Object> value : object.values().entrySet()) {
            if (fields.contains(value.getKey()) || !Objects.equals(Json.toJson(value.getValue()), Json.toJson(before.get(value.getKey())))) {
                stored.values().put(value.getKey(), value.getValue());
            }
        }
        return stored;
    }
}
