/*
 * Stand-in for the host platform (kd.bos): the list control of bills: the rows of an entity that pass its filters, and the rows chosen.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private String billFormId;
    private final List<QFilter> filters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public String getBillFormId() {
        return billFormId != null ? billFormId : getView().getEntityId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The list's filters, used when its rows are read. */
    public List<QFilter> getFilters() {
        return filters;
    }

    /** The records that the list shows. */
    public List<DynamicObject> rows() {
        if (dataProvider != null) {
            dataProvider.bind(getBillFormId(), filters);
            return dataProvider.getData(0, Integer.MAX_VALUE);
        }
        return Store.find(getBillFormId(), filters.toArray(new QFilter[0]));
    }

    /** Chooses the rows of the stored records with these primary keys (the user's selection). */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            DynamicObject record = Store.get(getBillFormId(), pk);
            Object id = record == null ? pk : record.getPkValue();
            ListSelectedRow row = new ListSelectedRow(id instanceof Number ? (Object) ((Number) id).longValue() : id);
            row.setNumber(record == null ? null : record.containsProperty("billno") || !record.containsProperty("number") ? record.getString("billno") : record.getString("number"));
            if (record != null) {
                row.setMainOrgId(record.getLong(record.containsProperty("org") ? "org" : "orgid"));
            }
            selectedRows.add(row);
        }
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentRow = row;
    }

    public void clearSelection() {
        selectedRows.clear();
        currentRow = null;
    }

    /**
     * Does nothing in this stub, unlike the platform's list, which reloads and redraws its rows
     * here. Here rows() reads the store again at each call, so no refresh is needed to see saved
     * records.
     */
    public void refresh() {
    }

    /**
     * Also empty in this stub, where the platform reloads the list's data. Callers see new data
     * anyway, through rows().
     */
    public void refreshData() {
    }

    private kd.bos.mvc.list.ListDataProvider dataProvider;

    /** The reader of the rows that a list plug-in gave; the store's rows when none. */
    public void setDataProvider(kd.bos.mvc.list.ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    private final List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new ArrayList<>();

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** Tells the listeners that the chosen rows were clicked. */
    public void fireListRowClick() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        kd.bos.list.events.ListRowClickEvent event = new kd.bos.list.events.ListRowClickEvent(this, rows);
        rowClickListeners.forEach(l -> l.listRowClick(event));
    }

    /** The list reads its rows with the parameter's filter and filters, in place of the ones it had. */
    public void setFilterParameter(kd.bos.entity.filter.FilterParameter parameter) {
        filters.clear();
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        parameter.getQFilters().stream().filter(java.util.Objects::nonNull).forEach(filters::add);
        filterParameter = parameter;
    }

    private kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();

    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** Chooses every row that the list shows. */
    public void selectAllRows() {
        select(rows().stream().map(DynamicObject::getPkValue).toArray());
    }

    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    /** Chooses the rows at the indexes of the rows that the list shows. */
    public void selectRows(int[] indexes) {
        List<DynamicObject> rows = rows();
        select(java.util.Arrays.stream(indexes).mapToObj(i -> rows.get(i).getPkValue()).toArray());
    }

    /** Chooses these rows again. */
    public void restoreSelection(ListSelectedRowCollection rows) {
        ListSelectedRowCollection kept = new ListSelectedRowCollection();
        kept.addAll(rows);
        selectedRows.clear();
        selectedRows.addAll(kept);
        currentRow = kept.isEmpty() ? null : kept.get(0);
    }

    public ListModel getListModel() {
        return new ListModel();
    }

    /** The list's model: the result of its query. */
    public class ListModel {

        public QueryResult getQueryResult() {
            return new QueryResult();
        }
    }

    /** The rows the list's query read. */
    public class QueryResult {

        public kd.bos.dataentity.entity.DynamicObjectCollection getCollection() {
            kd.bos.dataentity.entity.DynamicObjectCollection collection = new kd.bos.dataentity.entity.DynamicObjectCollection();
            collection.addAll(rows());
            return collection;
        }
    }
}
