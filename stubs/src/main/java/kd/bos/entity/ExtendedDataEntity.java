/*
 * Stand-in for the host platform (kd.bos): a data object as a validator sees it, with its place in
 * the operation's batch.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return index;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String name) {
        return values.containsKey(name) ? values.get(name) : dataEntity.get(name);
    }

    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    /** A value the platform keeps with the data object (a conversion's "ConvertSource" rows). */
    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
