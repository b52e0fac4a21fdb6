/*
 * Stand-in for the host platform (kd.bos): show parameters of common forms.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The list of an entity's records to choose from (one or many). */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setFormId("bos_listf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("multiSelect", multiSelect);
        return parameter;
    }
}
