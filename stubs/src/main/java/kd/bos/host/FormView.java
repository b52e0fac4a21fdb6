/*
 * Stand-in for the host platform (kd.bos): a form's view. It holds the model, the plug-ins of the
 * registry ("form FORMID class"), a page cache, the show parameter and the controls asked for by
 * key, fires the platform's events in the platform's order, and records what it shows instead of
 * drawing it: notifications, messages, confirm boxes, forms opened, visible and enabled state,
 * operations run, data returned to the parent. The client's call backs that plug-ins ask for run
 * after the user's step (runClientCallBacks); a plug-in that refuses an item click before it stops it;
 * a click on a hidden or disabled control does nothing.
 * A base data field's F7 fires its before-select listeners, sets the value, then its after-select ones.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    private final FormShowParameter showParameter;
    private final FormView parent;
    private final Schema schema;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, ConfirmCallBackListener> confirmListeners = new HashMap<>();
    private final Map<String, String> confirmValues = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Object> shown = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, FormView parent) {
        this(showParameter, parent, "form", showParameter.getFormId());
    }

    /** A view with the plug-ins registered under the kind (form or list) and the form id or entity. */
    protected FormView(FormShowParameter showParameter, FormView parent, String kind, String id) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.schema = Schema.of(id);
        this.model = new DataModel(schema, this);
        for (Object plugin : Registry.create(kind, id)) {
            plugins.add((AbstractFormPlugin) plugin);
        }
    }

    /** Opens the form: the plug-ins' events from initialize to afterBindData. */
    public FormView open() {
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
            if (preOpen.isCancel()) {
                record("cancelled", preOpen.getCancelMessage());
                closed = true;
                return this;
            }
        }
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (pk != null && model.load(pk)) {
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            fire(p -> p.createNewData(new kd.bos.entity.datamodel.events.BizDataEventArgs(this)));
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        return this;
    }

    /** Calls each plug-in; a business exception is shown as the platform shows it, as an error. */
    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            try {
                event.accept(plugin);
            } catch (KDException e) {
                showErrorNotification(e.getMessage());
                return;
            }
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @SuppressWarnings("unchecked")
    void record(String kind, Object what) {
        ((List<Object>) shown.computeIfAbsent(kind, k -> new ArrayList<>())).add(what);
    }

    @SuppressWarnings("unchecked")
    private void state(String kind, Object value, String... keys) {
        for (String key : keys) {
            ((Map<String, Object>) shown.computeIfAbsent(kind, k -> new LinkedHashMap<>())).put(key, value);
        }
    }

    /** What the view showed, its data and the forms it opened, for printing. */
    public Map<String, Object> shown() {
        Map<String, Object> out = new LinkedHashMap<>(shown);
        if (!controlData().isEmpty()) {
            out.put("controls", controlData());
        }
        out.put("data", Json.toJson(model.getDataEntity()));
        if (returnData != null) {
            out.put("returnData", Json.toJson(returnData));
        }
        out.put("closed", closed);
        List<Object> opened = new ArrayList<>();
        for (FormView child : children) {
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("formId", child.showParameter.getFormId());
            form.put("customParams", Json.toJson(child.showParameter.getCustomParams()));
            if (child.showParameter instanceof BillShowParameter) {
                form.put("pkId", ((BillShowParameter) child.showParameter).getPkId());
            }
            form.putAll(child.shown());
            opened.add(form);
        }
        if (!opened.isEmpty()) {
            out.put("forms", opened);
        }
        return out;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- steps a user takes (the launcher's steps file) ----

    public void click(String key) {
        for (String kind : new String[]{"visible", "enabled"}) {
            if (shown.get(kind) instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) shown.get(kind)).get(key))) {
                return; // a hidden or disabled control takes no click
            }
        }
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            guarded(() -> listener.beforeClick(before));
        }
        if (!before.isCancel()) {
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                guarded(() -> listener.click(before));
            }
        }
    }

    /**
     * The user chooses a base data record through a field's F7 (on an entry row; -1 for the head):
     * the before-select listeners (which may add filters or cancel), the value set, the after-select
     * listeners. A record that the filters leave out of the list cannot be chosen.
     */
    public void f7Select(String field, int row, Object pk) {
        Control control = getControl(field);
        String entry = row < 0 ? null : schema.entryOf(field);
        if (entry != null) {
            ((EntryGrid) getControl(entry)).selectRows(row);
        }
        BasedataEdit edit = control instanceof BasedataEdit ? (BasedataEdit) control : new BasedataEdit();
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(control);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            guarded(() -> listener.beforeF7Select(before));
        }
        if (before.isCancel()) {
            return;
        }
        String[] type = schema.field(entry == null ? field : entry + "." + field);
        if (type != null && "basedata".equals(type[0]) && Store.find(type[1], before.getCustomQFilters().toArray(new QFilter[0])).stream()
                .noneMatch(o -> String.valueOf(o.getPkValue()).equals(String.valueOf(pk)))) {
            throw new IllegalArgumentException("no record " + pk + " in the list of " + field);
        }
        if (row < 0) {
            model.setValue(field, pk);
        } else {
            model.setValue(field, pk, row);
        }
        Object value = row < 0 ? model.getValue(field) : model.getValue(field, row);
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : pk));
        AfterF7SelectEvent after = new AfterF7SelectEvent(control, chosen);
        for (AfterF7SelectListener listener : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            guarded(() -> listener.afterF7Select(after));
        }
    }

    public void itemClick(String controlKey, String itemKey, String operationKey) {
        Control control = getControl(controlKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
            try {
                listener.beforeItemClick(before);
            } catch (KDException e) {
                // the platform stops the click when a plug-in refuses it before
                showErrorNotification(e.getMessage());
                return;
            }
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(control, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
            guarded(() -> listener.itemClick(click));
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    private void guarded(Runnable action) {
        try {
            action.run();
        } catch (KDException e) {
            showErrorNotification(e.getMessage());
        }
    }

    /** Answers the confirm box shown with the callback id; false when no such box is open. */
    public boolean answer(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListeners.remove(callBackId);
        if (listener == null) {
            for (FormView child : children) {
                if (child.answer(callBackId, result)) {
                    return true;
                }
            }
            return false;
        }
        Object plugin = listener.getPlugin();
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result, confirmValues.remove(callBackId));
        if (plugin instanceof AbstractFormPlugin) {
            guarded(() -> ((AbstractFormPlugin) plugin).confirmCallBack(event));
        }
        return true;
    }

    /** The last open form shown from this one (or its children) with the form id. */
    public FormView child(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView child = children.get(i);
            FormView inner = child.child(formId);
            if (inner != null) {
                return inner;
            }
            if (!child.closed && formId.equals(child.showParameter.getFormId())) {
                return child;
            }
        }
        return null;
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    /** A new control for the key: the schema's class, a grid for an entry, else a plain control. */
    protected Control newControl(String k) {
        {
            String className = schema.controlClass(k);
            Control control;
            if (className != null) {
                control = (Control) Registry.newInstance(className);
            } else if (schema.field(k) != null && "entry".equals(schema.field(k)[0])
                    || model.getDataEntity() != null && model.getDataEntity().get(k) instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                control = new EntryGrid();
            } else {
                control = new Control();
            }
            control.bind(k, this);
            return control;
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return schema.getEntity();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showTipNotification(String message) {
        record("tips", message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored here; the platform shows the tip for that many milliseconds.
        record("tips", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("errors", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("successes", message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // The duration is ignored here; the platform shows the message for that many milliseconds.
        record("successes", message);
    }

    @Override
    public void showMessage(String message) {
        record("messages", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("messages", detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                            Map<Integer, String> buttonNames) {
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("message", message);
        box.put("detail", detail);
        box.put("options", options.name());
        box.put("callBackId", listener == null ? null : listener.getCallBackId());
        record("confirms", box);
        if (listener != null) {
            confirmListeners.put(listener.getCallBackId(), listener);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // custom parameters travel to the new form as JSON: an array arrives as a list
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Object[] ? new ArrayList<>(java.util.Arrays.asList((Object[]) v)) : v);
        FormView child = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, this) : new FormView(parameter, this);
        children.add(child);
        child.open();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        state("visible", visible, keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        state("enabled", enable, keys);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    /**
     * Empty in this stub, since nothing is drawn; the platform sends the model's current values to
     * the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub; the platform refreshes the control with the key on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.guarded(() -> ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation from the form: beforeDoOperation, the operation on the model's data object
     * (refresh reloads it from the store), afterDoOperation unless it was cancelled; the result is
     * recorded.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey, option));
        // a plug-in that throws before the operation stops it, as on the platform
        fire(p -> {
            try {
                p.beforeDoOperation(before);
            } catch (KDException e) {
                before.setCancel(true);
                throw e;
            }
        });
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
        } else if ("refresh".equals(operateKey)) {
            reload();
        } else {
            result = Operations.execute(schema.getEntity(), operateKey, operationData(), option);
        }
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("operation", operateKey);
        done.put("cancelled", before.isCancel());
        done.put("result", result.toString());
        record("operations", done);
        OperationResult finalResult = result;
        if (!before.isCancel()) {
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(before.getSource(), operateKey, finalResult)));
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay is ignored: the call back waits for runClientCallBacks, whereas the platform
        // calls back after the given milliseconds.
        record("clientCallBacks", name);
        clientCallBacks.add(name);
    }

    @Override
    public void openUrl(String url) {
        record("urls", url);
    }

    /**
     * Empty in this stub; the platform covers the form with a loading mask until hideLoading.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void sendFormAction(IFormView view) {
        // Only the form id is recorded; the platform sends the other view's pending actions to the
        // client.
        record("formActions", view.getFormShowParameter().getFormId());
    }

    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    /** The client calls back what the plug-ins asked for (clientCallBack), once the user's step is done. */
    public void runClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            String name = clientCallBacks.remove(0);
            fire(p -> p.clientCallBack(new kd.bos.form.events.ClientCallBackEvent(this, name)));
        }
        children.forEach(FormView::runClientCallBacks);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            state("enabled", enable, key + "#" + row);
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                            Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, detail, options, type, listener, buttonNames);
        if (listener != null && customValue != null) {
            confirmValues.put(listener.getCallBackId(), customValue);
        }
    }

    /** The control's data and caption where a plug-in set them, by key. */
    public Map<String, Object> controlData() {
        Map<String, Object> out = new LinkedHashMap<>();
        controls.forEach((key, control) -> {
            if (control.getData() != null) {
                out.put(key, Json.toJson(control.getData()));
            }
            if (control instanceof kd.bos.form.field.TextEdit && ((kd.bos.form.field.TextEdit) control).getCaption() != null) {
                out.put(key + ".caption", ((kd.bos.form.field.TextEdit) control).getCaption().toString());
            }
        });
        return out;
    }

    private static final class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public void removeBigObject(String key) {
            values.remove(key);
        }
    }

    /** A user uploads a file (its address in the temporary file cache) to the controls that take uploads. */
    public void upload(String url) {
        for (Control control : new ArrayList<>(controls.values())) {
            for (kd.bos.form.control.events.UploadListener listener : new ArrayList<>(control.getUploadListeners())) {
                guarded(() -> listener.afterUpload(new kd.bos.form.control.events.UploadEvent(control, new Object[]{url})));
            }
        }
    }

    /** Records a control's state under the kind and key (a frame's address, a caption), for printing. */
    public void showControlState(String kind, String key, Object value) {
        state(kind, value, key);
    }

    /** Reads the view's data again (the refresh operation): the bill from the store. */
    protected void reload() {
        model.load(model.getDataEntity().getPkValue());
    }

    /** The data objects that an operation of the view works on: the bill. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** What the form returns to its parent when it closes, if anything. */
    public Object getReturnData() {
        return returnData;
    }

    /**
     * Empty in this stub; the platform refreshes the control's cell on that row on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /** The form's custom control (key customcontrolap) sends an event with its arguments to the plug-ins. */
    public void customEvent(String eventName, String eventArgs) {
        fire(p -> p.customEvent(new kd.bos.form.events.CustomEventArgs(this, "customcontrolap", eventName, eventArgs)));
    }
}
