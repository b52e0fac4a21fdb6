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
    public static Object dynamicObject2Bean(Class<?> beanClass, DynamicObject object) {
        if (object == null) {
            return null;
        }
        try {
            Object bean = beanClass.getDeclaredConstructor().newInstance();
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
}
