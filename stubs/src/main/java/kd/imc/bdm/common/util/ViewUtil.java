/*
 * Replacement for the other module (kd.imc.bdm): opens lists and dialogs from a plug-in.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ViewUtil {

    /**
     * Opens the list of the bills that pass the filter (a lookup list, bos_listf7), to choose from
     * (several when multiSelect); the choice goes back under the action id.
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId, boolean multiSelect,
                                    boolean showApproved, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.setCustomParam("multiSelect", multiSelect);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }
}
