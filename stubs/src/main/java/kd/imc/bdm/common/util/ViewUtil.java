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

    /** Sends the data to the form's custom (page script) control. */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        Object control = plugin.getView().getControl(controlKey);
        if (control instanceof kd.bos.form.control.CustomControl) {
            ((kd.bos.form.control.CustomControl) control).setData(new HashMap<>(data));
        }
    }

    /** A Yes/No box whose answer calls the plug-in back with the id. */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callbackId) {
        plugin.getView().showConfirm(message, kd.bos.form.MessageBoxOptions.YesNo, new kd.bos.form.ConfirmCallBackListener(callbackId, plugin));
    }

    /** An OK box whose answer calls the plug-in back with the id. */
    public static void openConfirmOK(String callbackId, String message, AbstractFormPlugin plugin, String okText) {
        plugin.getView().showConfirm(message, kd.bos.form.MessageBoxOptions.OK, new kd.bos.form.ConfirmCallBackListener(callbackId, plugin));
    }

    /** The list of the entity's records (filtered), as a dialog that calls the plug-in back with the id. */
    public static void openListPage(AbstractFormPlugin plugin, kd.bos.orm.query.QFilter filter, String entity, String callbackId, String title) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setFormId(entity);
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (filter != null) {
            parameter.setCustomParam("filter", filter.toString());
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    /** The list of the bill form's records in a new tab of the main page, with the parameters. */
    public static void openListPageByMainPage(AbstractFormPlugin plugin, kd.bos.orm.query.QFilter filter, Map<String, Object> customParams,
                                              String formId, String billFormId, ShowType showType) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        parameter.getOpenStyle().setShowType(showType);
        plugin.getView().showForm(parameter);
    }
}
