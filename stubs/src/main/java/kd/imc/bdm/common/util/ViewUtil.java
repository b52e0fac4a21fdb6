/*
 * Replacement for the other module (kd.imc.bdm): opening lists and dialogs from a plug-in. A
 * form id whose schema names another entity ("entity NAME") lists that entity's bills.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Schema;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ViewUtil {

    /** A list to choose bills from, with the filter; the choice comes back to the action id. */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String actionId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(Schema.of(formId).getEntity());
        parameter.getListFilterParameter().getQFilters().add(filter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    public static void openDialog(AbstractFormPlugin plugin, String title, Map<String, Object> params, String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(title);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> params, String formId, String actionId) {
        openDialog(plugin, null, params, formId, actionId);
    }

    /** The list of an entity's bills with these ids, in a new tab. */
    public static void openTrackListPage(AbstractFormPlugin plugin, String entity, Set<Object> ids) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setBillFormId(entity);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }
}
