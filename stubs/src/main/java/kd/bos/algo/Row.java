/*
 * Stand-in for the host platform (kd.bos): a row of a DataSet, its values by column name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = values.get(field);
        return value == null ? null : DynamicObject.toBigDecimal(value);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : DynamicObject.toBigDecimal(value).longValue();
    }

    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : DynamicObject.toBigDecimal(value).intValue();
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(values.get(field));
    }

    /** The row as a map of column name to value. */
    public Map<String, Object> values() {
        return values;
    }
}
