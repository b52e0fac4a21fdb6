/*
 * Replacement for the other module (kd.imc.bdm): opens dialogs, lists and confirm boxes from a
 * plug-in, and sets the enabled state of fields. A list form id whose schema names another entity
 * ("entity NAME") lists that entity's bills.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Schema;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ViewUtil {

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> params, String formId, String actionId) {
        openDialog(plugin, null, params, formId, actionId, true);
    }

    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId, String actionId) {
        openDialog(plugin, caption, params, formId, actionId, true);
    }

    /** Opens the form as a modal dialog with the parameters; its closing calls the plug-in back with the action id. */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId, String actionId,
                                  boolean showTitle) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setShowTitle(showTitle);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            parameter.setCustomParams(new HashMap<>(params));
        }
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        plugin.getView().showForm(parameter);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId) {
        openListPage(plugin, filter, billFormId, actionId, false, false, null, null, null);
    }

    /** Opens the list of the bills that pass the filter, to choose from; the choice goes back under the action id. */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId, boolean multiSelect,
                                    boolean showApproved, Map<String, Object> params, String caption, String listFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId == null ? "bos_listf7" : listFormId);
        parameter.setBillFormId(Schema.of(billFormId).getEntity());
        parameter.setCaption(caption);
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

    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelText, String okText) {
        openConfirm(callBackId, message, plugin, cancelText, okText, "", null);
    }

    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelText, String okText, String detail) {
        openConfirm(callBackId, message, plugin, cancelText, okText, detail, null);
    }

    /** A Yes/No box whose buttons read the texts; the answer comes back with the custom value. */
    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelText, String okText, String detail,
                                   String customValue) {
        Map<Integer, String> buttons = new HashMap<>(2);
        buttons.put(MessageBoxResult.Yes.ordinal(), okText);
        buttons.put(MessageBoxResult.No.ordinal(), cancelText);
        plugin.getView().showConfirm(message, detail, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), buttons, customValue);
    }

    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /** Hands the data to the custom control of the key, which shows them. */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        Control control = plugin.getView().getControl(controlKey);
        control.setData(data);
    }

    /** Disables (or enables) every field of the entity's head. */
    public static void setAllViewDisable(IFormView view, boolean disable, String entity) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            view.setEnable(!disable, property.getName());
        }
    }

    public static void setEntryRowEnable(IFormView view, String field, boolean enable, int row) {
        view.setEnable(enable, row, field);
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
    /** The list of an entity's bills with these ids, in a new tab. */
    public static void openTrackListPage(AbstractFormPlugin plugin, String entity, java.util.Set<Object> ids) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setBillFormId(entity);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }

    /** Opens the lookup list (bos_listf7) of the bills that pass the filter; the rows chosen go back under the action id. */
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
    /**
     * The list of the bill form's records (the form's own when none is named) that pass the filter, in
     * a new tab of the main page, with the parameters.
     */
    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter filter, Map<String, Object> customParams,
                                              String formId, String billFormId, ShowType showType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId == null ? formId : billFormId);
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.MainNewTabPage : showType);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        plugin.getView().showForm(parameter);
    }

    /** The drop-down field of the key offers the items (value to caption). */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> items) {
        Control control = plugin.getView().getControl(key);
        if (control instanceof kd.bos.form.field.ComboEdit) {
            java.util.List<kd.bos.form.field.ComboItem> comboItems = new java.util.ArrayList<>();
            items.forEach((value, caption) -> comboItems.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(caption), value)));
            ((kd.bos.form.field.ComboEdit) control).setComboItems(comboItems);
        }
    }

    /** openListPage with the custom parameters in the eighth place (the seventh, the caption, may be null). */
    @SuppressWarnings("unchecked")
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId, boolean multiSelect,
                                    boolean showApproved, Object caption, Object params, String listFormId) {
        openListPage(plugin, filter, billFormId, actionId, multiSelect, showApproved, (Map<String, Object>) params, (String) caption, listFormId);
    }

    /** Shows the text in the label of the key. */
    public static void setLabelViewData(IFormView view, String key, String text) {
        ((kd.bos.form.control.Control) view.getControl(key)).setData(text);
    }
}
