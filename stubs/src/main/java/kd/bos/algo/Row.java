/*
 * Stand-in for the host platform (kd.bos): a row of a DataSet, its values by field name (or
 * alias); typed getters convert as DynamicObject's do.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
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
        return DynamicObject.toBigDecimal(values.get(field));
    }

    public Long getLong(String field) {
        return getBigDecimal(field).longValue();
    }

    public Integer getInteger(String field) {
        return getBigDecimal(field).intValue();
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(values.get(field));
    }
}
