/*
 * Stand-in for the host platform (kd.bos): loads and makes data objects on the in-memory store.
 * The selected fields are not narrowed: a loaded object carries all its stored values (an update of
 * it writes only the fields listed and those changed: kd.bos.host.Loaded).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return kd.bos.host.Loaded.note(Store.find(entityName, filters).toArray(new DynamicObject[0]), selectFields);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = Store.find(entityName, filters);
        QueryServiceHelper.sort(list, orderBy);
        return kd.bos.host.Loaded.note(list.toArray(new DynamicObject[0]), selectFields);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] all = load(entityName, selectFields, filters, orderBy);
        return top >= 0 && all.length > top ? Arrays.copyOf(all, top) : all;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.get(type.getName(), pk);
            if (object != null) {
                out.add(object);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return kd.bos.host.Loaded.note(new DynamicObject[]{Store.get(entityName, pk)}, selectFields)[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = Store.find(entityName, filters);
        return list.isEmpty() ? null : kd.bos.host.Loaded.note(new DynamicObject[]{list.get(0)}, selectFields)[0];
    }

    /**
     * This stub keeps no cache: it reads the store directly, as loadSingle does, whereas the
     * platform serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * Like the other loadFromCache overloads, this queries the store each time, since the stub has
     * no cache to read from.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(Store.find(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return byPk(Store.find(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(Arrays.asList(load(pks, new DynamicObjectType(entityName))));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        list.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The page (from 0) of the given size of the objects in order. */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectFields, filters, orderBy);
        int from = Math.min(all.length, pageIndex * pageSize);
        return Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }
}
