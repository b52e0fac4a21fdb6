/*
 * Stand-in for the host platform (kd.bos): a list of an entity's bills, with the list plug-ins of
 * the registry ("list ENTITY class", or "list FORMID class" for a list form with plug-ins of its own,
 * whose schema names its entity: "entity NAME"). Its bill list (billlistap) shows the stored records that pass
 * the user's filters and those that the plug-ins add in setFilter; the user picks rows and clicks
 * links. The main orgs chosen are the custom parameter mainOrgIds, else the current org.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final String billFormId;
    private final List<QFilter> userFilters = new ArrayList<>();

    public ListView(ListShowParameter showParameter, FormView parent) {
        super(showParameter, parent, "list", Registry.classes("list", String.valueOf(showParameter.getFormId())).isEmpty()
                ? showParameter.getBillFormId() : showParameter.getFormId());
        this.billFormId = showParameter.getBillFormId();
        userFilters.addAll(showParameter.getListFilterParameter().getQFilters());
    }

    @Override
    public ListView open() {
        super.open();
        listOpened();
        refresh();
        return this;
    }

    @Override
    protected Control newControl(String key) {
        if ("billlistap".equals(key)) {
            BillList list = new BillList();
            list.bind(key, this);
            list.setBillFormId(billFormId);
            return list;
        }
        return super.newControl(key);
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    /** A filter that the user sets in the list's filter panel; the list reads its rows again. */
    public void filter(QFilter filter) {
        userFilters.add(filter);
        refresh();
    }

    public void pick(Object... pks) {
        billList().select(pks);
    }

    /** The user clicks a link of the field on the row of the record; by default the bill opens. */
    public void hyperlink(String fieldName, Object pk) {
        hyperlink(fieldName, pk, null);
    }

    /** The user clicks a link of the field on the row of the bill's entry row (entryPk; null for the bill's own row). */
    public void hyperlink(String fieldName, Object pk, Object entryPk) {
        billList().select(pk);
        List<DynamicObject> rows = billList().rows();
        int index = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                index = i;
            }
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(billList(), fieldName, index);
        ListSelectedRow current = new ListSelectedRow(billList().getCurrentSelectedRowInfo().getPrimaryKeyValue());
        current.setEntryPrimaryKeyValue(entryPk == null ? null : entryKey(pk, entryPk));
        args.setHyperLinkClickEvent(new kd.bos.form.events.BillListHyperLinkClickEvent(billList(), fieldName, index, current));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(billFormId);
            bill.setPkId(billList().getCurrentSelectedRowInfo().getPrimaryKeyValue());
            bill.setStatus(OperationStatus.VIEW);
            showForm(bill);
        }
    }

    @Override
    public Map<String, Object> shown() {
        Map<String, Object> out = super.shown();
        out.remove("data");
        out.put("rows", Json.toJson(billList().rows()));
        return out;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return billList().getCurrentSelectedRowInfo();
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getSelectedMainOrgIds() {
        Object orgs = getFormShowParameter().getCustomParam("mainOrgIds");
        List<Long> ids = new ArrayList<>();
        if (orgs instanceof List) {
            ((List<Object>) orgs).forEach(o -> ids.add(Long.valueOf(o.toString())));
            return ids;
        }
        return Collections.singletonList(RequestContext.get().getOrgId());
    }

    @Override
    public void clearSelection() {
        billList().clearSelection();
    }

    /** Reads the rows again: setFilter on the plug-ins decides the list's filters. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        userFilters.forEach(f -> filters.add(f.copy()));
        SetFilterEvent event = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        billList().getFilters().clear();
        billList().getFilters().addAll(event.getQFilters());
        billList().getFilters().addAll(event.getCustomQFilters());
    }

    /** The list's own part of opening: its plug-ins may give the bill list a row reader. */
    private void listOpened() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        billList().setDataProvider(args.getListDataProvider());
    }

    /** A list opened to choose from returns the chosen rows when it closes without other data. */
    @Override
    public void close() {
        if (getReturnData() == null && !getSelectedRows().isEmpty()) {
            ListSelectedRowCollection chosen = new ListSelectedRowCollection();
            chosen.addAll(getSelectedRows());
            returnDataToParent(chosen);
        }
        super.close();
    }

    /** The list's toolbar (toolbarap) calls the list plug-ins' item events, as the platform's list does. */
    @Override
    public void itemClick(String controlKey, String itemKey, String operationKey) {
        if ("toolbarap".equals(controlKey)) {
            Control toolbar = getControl(controlKey);
            getPlugins().stream().filter(p -> !toolbar.getItemClickListeners().contains(p)).forEach(toolbar::addItemClickListener);
        }
        super.itemClick(controlKey, itemKey, operationKey);
    }

    /**
     * An operation from the list runs on the records of the chosen rows: beforeDoOperation, the
     * operation, afterDoOperation unless it was cancelled; its result is recorded under "operations" by its key
     * ("success", else as a form records it: its message and the validators' errors).
     */
    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(
                new kd.bos.form.operate.FormOperate(operateKey, option));
        // a plug-in that throws before the operation stops it, as on the platform
        fire(p -> {
            try {
                p.beforeDoOperation(before);
            } catch (kd.bos.exception.KDException e) {
                before.setCancel(true);
                throw e;
            }
        });
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
        } else {
            DynamicObject[] records = getSelectedRows().stream().map(r -> Store.get(billFormId, r.getPrimaryKeyValue()))
                    .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
            result = Operations.execute(billFormId, operateKey, records, option);
        }
        showControlState("operations", operateKey, result.isSuccess() ? "success" : result.toString());
        kd.bos.entity.operate.result.OperationResult done = result;
        if (!before.isCancel()) {
            fire(p -> p.afterDoOperation(new kd.bos.form.events.AfterDoOperationEventArgs(this, operateKey, done)));
        }
        return result;
    }

    /** Custom parameters reach the form opened through JSON, as the platform passes them: a list of plain values arrives as a JSONArray. */
    @Override
    public void showForm(kd.bos.form.FormShowParameter parameter) {
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof List && !(v instanceof com.alibaba.fastjson.JSONArray)
                && ((List<?>) v).stream().allMatch(e -> e == null || e instanceof Number || e instanceof String)
                ? com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(v)) : v);
        super.showForm(parameter);
    }

    /** The primary key of the bill's entry row that the given key names, as the row holds it. */
    private Object entryKey(Object pk, Object entryPk) {
        DynamicObject bill = Store.get(getEntityId(), pk);
        if (bill != null) {
            for (Object value : bill.values().values()) {
                if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                        if (String.valueOf(row.getPkValue()).equals(String.valueOf(entryPk))) {
                            return row.getPkValue();
                        }
                    }
                }
            }
        }
        return entryPk;
    }
}
