/*
 * Replacement for the other module (kd.imc.bdm): helpers on data objects.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Schema;

public class DynamicObjectUtil {

    /** True when the object holds the field, or its entity's schema names it (an entry row's: ENTRY.FIELD). */
    public static boolean checkDynamicObjectHasField(DynamicObject object, String field) {
        String type = object.getDynamicObjectType().getName();
        return object.containsProperty(field) || Schema.of(type).field(field) != null || Schema.entryFields(type).containsKey(field);
    }

    /** The id of a referenced object, or the value itself as a number; 0 for none. */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : DynamicObject.toBigDecimal(value).longValue();
    }

    /** A new bean of the class whose fields take the object's values of the same name, in lower case. */
    public static <T> T dynamicObject2Bean(Class<T> beanClass, DynamicObject object) {
        if (object == null) {
            return null;
        }
        try {
            T bean = beanClass.getDeclaredConstructor().newInstance();
            for (Field field : beanClass.getDeclaredFields()) {
                String name = field.getName().toLowerCase();
                if (Modifier.isStatic(field.getModifiers()) || object.get(name) == null && field.getType() != List.class) {
                    continue;
                }
                field.setAccessible(true);
                field.set(bean, beanValue(field, object, name));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The object's value for a bean field: numbers, dates, flags and text by the field's type; a
     * list of beans from an entry, the entry of the field's name or else the object's first entry.
     */
    private static Object beanValue(Field field, DynamicObject object, String name) {
        Class<?> type = field.getType();
        Object value = object.get(name);
        if (type == BigDecimal.class) {
            return object.getBigDecimal(name);
        } else if (type == Date.class) {
            return object.getDate(name);
        } else if (type == Long.class || type == long.class) {
            return object.getLong(name);
        } else if (type == Integer.class || type == int.class) {
            return object.getInt(name);
        } else if (type == Boolean.class || type == boolean.class) {
            return object.getBoolean(name);
        } else if (type == String.class) {
            return object.getString(name);
        } else if (type == List.class) {
            Class<?> rowType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            List<Object> rows = new ArrayList<>();
            if (!(value instanceof DynamicObjectCollection)) {
                value = object.values().values().stream().filter(v -> v instanceof DynamicObjectCollection).findFirst()
                        .orElse(new DynamicObjectCollection());
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(dynamicObject2Bean(rowType, row));
            }
            return rows;
        }
        return null;
    }

    /**
     * Copies the values of the source into the target (entries and referenced objects as copies).
     * The id is copied only when copyPk is true; entries only when copyEntry is true; a null value
     * of the source leaves the target's value when ignoreNull is true.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyPk, boolean copyEntry, boolean ignoreNull) {
        DynamicObject copy = source.copy();
        for (java.util.Map.Entry<String, Object> e : copy.values().entrySet()) {
            if ("id".equals(e.getKey()) && !copyPk || e.getValue() instanceof DynamicObjectCollection && !copyEntry
                    || e.getValue() == null && ignoreNull) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                rows.addAll((DynamicObjectCollection) e.getValue());
            } else {
                target.set(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Copies a map's values onto the object: texts, numbers, booleans, dates and objects as they are,
     * a list of maps into the entry of the key (a row each); other values (such as sheet rows) are
     * not data and are left out.
     */
    @SuppressWarnings("unchecked")
    public static void map2DynamicObject(java.util.Map<String, Object> map, DynamicObject object) {
        for (java.util.Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof java.util.List) {
                kd.bos.dataentity.entity.DynamicObjectCollection entry = object.getDynamicObjectCollection(e.getKey());
                for (Object row : (java.util.List<?>) value) {
                    if (row instanceof java.util.Map) {
                        map2DynamicObject((java.util.Map<String, Object>) row, entry.addNew());
                    }
                }
            } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Date || value instanceof DynamicObject) {
                object.set(e.getKey(), value);
            }
        }
    }

    /** Objects of the entity from a JSON array of records; a record's arrays become its entries. */
    public static java.util.List<DynamicObject> array2DynamicListContainItems(com.alibaba.fastjson.JSONArray array, String entityName) {
        java.util.List<DynamicObject> objects = new java.util.ArrayList<>();
        for (Object record : array) {
            DynamicObject object = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entityName);
            map2DynamicObject(((com.alibaba.fastjson.JSONObject) record).getInnerMap(), object);
            objects.add(object);
        }
        return objects;
    }

    /** The object as a map: entries as lists of maps, referenced objects as maps; null for none. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Object> dynamicObjectToMap(DynamicObject object) {
        return object == null ? null : (java.util.Map<String, Object>) toPlain(object);
    }

    public static java.util.List<java.util.Map<String, Object>> dynamicObjectslist2ListMap(java.util.List<DynamicObject> objects) {
        java.util.List<java.util.Map<String, Object>> maps = new java.util.ArrayList<>();
        objects.forEach(o -> maps.add(dynamicObjectToMap(o)));
        return maps;
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.List<?>) value).forEach(v -> list.add(toPlain(v)));
            return list;
        }
        return value;
    }

    /** Copies a JSON record onto the object; its arrays of records fill the entries of their keys (when withItems). */
    public static void json2DynamicObjectContainItems(com.alibaba.fastjson.JSONObject json, DynamicObject object, boolean withItems) {
        for (java.util.Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof com.alibaba.fastjson.JSONArray) {
                if (withItems) {
                    kd.bos.dataentity.entity.DynamicObjectCollection entry = object.getDynamicObjectCollection(e.getKey());
                    entry.clear();
                    for (Object row : (com.alibaba.fastjson.JSONArray) e.getValue()) {
                        json2DynamicObjectContainItems((com.alibaba.fastjson.JSONObject) row, entry.addNew(), true);
                    }
                }
            } else if (!(e.getValue() instanceof com.alibaba.fastjson.JSONObject)) {
                object.set(e.getKey(), e.getValue());
            }
        }
    }
}
