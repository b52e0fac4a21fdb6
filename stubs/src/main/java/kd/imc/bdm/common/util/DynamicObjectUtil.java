/*
 * Replacement for the other module (kd.imc.bdm): helpers on data objects.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Schema;

public class DynamicObjectUtil {

    /** True when the object holds the field, or its entity's schema names it. */
    public static boolean checkDynamicObjectHasField(DynamicObject object, String field) {
        return object.containsProperty(field) || Schema.of(object.getDynamicObjectType().getName()).field(field) != null;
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
                if (Modifier.isStatic(field.getModifiers()) || object.get(name) == null) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(bean, type == BigDecimal.class ? object.getBigDecimal(name)
                        : type == Date.class ? object.getDate(name) : object.getString(name));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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
}
