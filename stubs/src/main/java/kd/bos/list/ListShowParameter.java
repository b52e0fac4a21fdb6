/*
 * Stand-in for the host platform (kd.bos): what a list of bills is opened with: its entity, its
 * filters and whether it is opened to pick records.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;

    /** Filters the list shows its records with, besides those of its plug-ins. */
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
