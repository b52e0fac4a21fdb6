/*
 * Replacement for the other module (kd.imc.bdm): opening dialogs, lists and boxes from a plug-in.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ViewUtil {

    /** Opens the form as a dialog with the parameters; its close calls the plug-in back with the id (none when empty). */
    public static void openDialog(AbstractFormPlugin plugin, String title, Map<String, Object> customParams, String formId, String callbackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(title);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (callbackId != null && !callbackId.isEmpty()) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        }
        plugin.getView().showForm(parameter);
    }

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callbackId) {
        openDialog(plugin, null, customParams, formId, callbackId);
    }

    /**
     * The list of the bill form's records (the form's own when none is named) that pass the filter, in
     * a new tab of the main page, with the parameters.
     */
    public static void openListPageByMainPage(AbstractFormPlugin plugin, kd.bos.orm.query.QFilter filter, Map<String, Object> customParams,
                                              String formId, String billFormId, ShowType showType) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId(billFormId == null ? formId : billFormId);
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.MainNewTabPage : showType);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        plugin.getView().showForm(parameter);
    }

    /** A Yes/No box whose answer calls the plug-in back with the id. */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callbackId) {
        plugin.getView().showConfirm(message, kd.bos.form.MessageBoxOptions.YesNo, new kd.bos.form.ConfirmCallBackListener(callbackId, plugin));
    }
}
