/*
 * Stand-in for the host platform (kd.bos): what a list of bills is opened with.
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

    private final java.util.List<kd.bos.orm.query.QFilter> listFilters = new java.util.ArrayList<>();

    /** The filters that the list's rows must pass besides the user's. */
    public java.util.List<kd.bos.orm.query.QFilter> getListFilters() {
        return listFilters;
    }
}
