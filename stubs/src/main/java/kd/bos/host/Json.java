/*
 * Stand-in for the host platform (kd.bos): turns records of a JSON file into stored data objects
 * and data objects back into JSON. A JSON array in a record is an entry; a JSON object is a
 * referenced object. A whole number under a key ending in "id" is a long, as the platform's ids are.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Json {

    private Json() {
    }

    /** Stores every record of the file: {"entity": [{...}, ...], ...}. */
    public static void load(String text) {
        JSONObject file = JSONObject.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String entity : file.keySet()) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object record : file.getJSONArray(entity)) {
                objects.add(toObject(entity, (JSONObject) record));
            }
            Store.save(objects.toArray(new DynamicObject[0]));
        }
    }

    public static DynamicObject toObject(String type, JSONObject record) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> e : record.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) value) {
                    entry.add(toObject(e.getKey(), (JSONObject) row));
                }
            } else if (value instanceof JSONObject) {
                object.set(e.getKey(), toObject(e.getKey(), (JSONObject) value));

            } else {
                // the platform's ids (id, and a reference's xxxid) are longs, however small
                object.set(e.getKey(), e.getKey().endsWith("id") && value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        }
        return object;
    }

    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((k, v) -> map.put(k, toJson(v)));
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) value).forEach(v -> list.add(toJson(v)));
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object v : (Object[]) value) {
                list.add(toJson(v));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), toJson(v)));
            return map;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
        }
        return value;
    }

    /** Every stored record, by entity. */
    public static Map<String, Object> store() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String entity : Store.entities()) {
            out.put(entity, toJson(Store.find(entity, null)));
        }
        return out;
    }
}
