/*
 * Stand-in for the host platform (kd.bos): turns a FilterCondition on an entity into a QFilter; a
 * row with one value compares with it, a row with several with all of them ("in" and the like).
 */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            Object value = row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue();
            QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? one : "or".equalsIgnoreCase(row.getLogic()) ? qFilter.or(one) : qFilter.and(one);
        }
    }

    /** The filter built; always true when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter == null ? new QFilter("1", "=", 1) : qFilter;
    }
}
