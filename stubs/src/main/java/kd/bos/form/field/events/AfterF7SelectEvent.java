/*
 * Stand-in for the host platform (kd.bos): a value was chosen in a base data field's selection list.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection selectedRows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selectedRows) {
        super(source);
        this.selectedRows = selectedRows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selectedRows;
    }
}
