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

    /** Opens the form in a new tab of the main page; its close calls the plug-in back with the id. */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String title, Map<String, Object> customParams, String formId, String callbackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(title);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    /** Sends the data to the form's custom (html) control of the key. */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String key) {
        kd.bos.ext.form.control.CustomControl control = plugin.getView().getControl(key);
        control.setData(data);
    }
}
