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
            ListSelectedRow row = new ListSelectedRow(record == null ? pk : record.getPkValue());
            row.setNumber(record == null ? null : record.getString("billno"));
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

    public void refresh() {
    }

    public void refreshData() {
    }

    private kd.bos.mvc.list.ListDataProvider dataProvider;

    /** The reader of the rows that a list plug-in gave; the store's rows when none. */
    public void setDataProvider(kd.bos.mvc.list.ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }
}
