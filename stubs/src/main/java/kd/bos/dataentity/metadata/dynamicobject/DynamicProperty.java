/*
 * Stand-in for the host platform (kd.bos): a property of a data object; its value in a row reads a
 * referenced object as its id, and whole numbers as long, as the platform holds them.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getValue(Object row) {
        Object value = ((DynamicObject) row).get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }
}
