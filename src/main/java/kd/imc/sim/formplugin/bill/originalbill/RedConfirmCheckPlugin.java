/*
 * Drives a selection dialog that lists red confirmation bills matching the seller, buyer and
 * original invoice passed in by the opening form, and returns the numbers of the chosen bills to
 * that form. registerListener ties the bill list, a side F7 selected-items list and a search box
 * to this plugin: row clicks add items to the side list, removing items there deselects rows, and
 * a search re-filters the list. getCommonQFilter builds the base filter, which is applied when the
 * data is created and combined with every search. The download button opens a dialog whose result
 * starts a background download task, and the task's result later drives a notification and a list
 * refresh.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 红字确认单选择页面
 */
public class RedConfirmCheckPlugin extends AbstractFormPlugin implements ListRowClickListener,
        F7SelectedListRemoveListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        // The same plugin instance is registered for row clicks, for single and remove-all events
        // on the side list, and for search enter, so the handlers below share the controls named
        // here.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addListRowClickListener(this);
        this.addClickListeners("cancel", "download", "confirm");

        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "download":
                // The org custom parameter is read through String.valueOf, so a missing entry
                // becomes the text "null" and parseLong throws NumberFormatException.
                Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                Map<String, Object> map = new HashMap<>(4);
                map.put("org",
                        Long.parseLong(String.valueOf(params.get("org"))));
                // The action id given here is the one matched in closedCallBack, so the data this
                // dialog returns arrives in that method.
                ViewUtil.openDialog(this,
                        ResManager.loadKDString("红字确认单下载", "RedConfirmCheckPlugin_0", "imc-sim-formplugin",
                                new Object[0]),
                        map, "sim_red_confirm_bill_down",
                        "sim_red_confirm_bill_down");
                break;
            case "confirm":
                BillList billlist = (BillList) getView().getControl("billlistap");
                // Numbers come from the rows selected in the bill list, not from the side list;
                // with no selection an empty list is still returned to the parent before the view
                // closes.
                List<String> numbers = Lists.newArrayListWithCapacity(0);
                for (ListSelectedRow selectedRow : billlist.getSelectedRows()) {
                    numbers.add(selectedRow.getNumber());
                }
                this.getView().returnDataToParent(numbers);
                this.getView().close();
                break;
            case "cancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the base filter before the list first loads, so the rows shown from the start are
     * already limited to this seller and buyer.
     */
    public void afterCreateNewData(EventObject e) {
        QFilter filter = getCommonQFilter();

        BillList billList = (BillList) this.getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refreshData();
    }

    /**
     * 根据页面参数构建红字确认单列表的公共过滤条件
     * @return 过滤条件
     */
    private QFilter getCommonQFilter() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        // The seller tax number is always required, and bills whose occupystatus is "1" are left
        // out.
        QFilter qFilter = new QFilter("salertaxno", "=", params.get("salertaxno"));
        qFilter.and("occupystatus", "!=", "1");

        String buyerName = (String) params.get("buyername");
        String buyerTaxNo = (String) params.get("buyertaxno");

        // A buyer tax number takes precedence over the buyer name: with tax number X and name Y,
        // only buyertaxno = X is added. When both are blank, no buyer condition applies.
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            qFilter.and("buyertaxno", "=", buyerTaxNo);
        } else if (StringUtils.isNotBlank(buyerName)) {
            qFilter.and("buyername", "=", buyerName);
        }

        qFilter.and("issuestatus", "not in", new String[]{"0", "1"});
        qFilter.and("confirmstatus", "in", new String[]{"01", "02", "03", "04"});
        qFilter.and("uploadstatus", "=", "1");

        String blueInvoiceCode = (String) params.get("originalinvoicecode");
        String blueInvoiceNo = (String) params.get("originalinvoiceno");
        // The original invoice condition is added only when its number is present; the code is
        // trimmed to empty so that a missing code is passed on as an empty string rather than
        // null.
        if (StringUtils.isNotBlank(blueInvoiceNo)) {
            qFilter.and(InvoiceQFilterUtil.getOriginInvoice(StringUtils.trimToEmpty(blueInvoiceCode), blueInvoiceNo));
        }

        return qFilter;
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // infocode must be present, since toString is called on it directly. The pattern matches
        // text made only of brackets and quotes, such as "[]", so an empty JSON array returns
        // early and nothing is preselected.
        if (params.get("infocode").toString().matches("^[\\[\\]\\\"]*$")) {
            return;
        }
        Object infoNumbers = params.get("infocode");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(infoNumbers)) {
            // Each array element is added to the side list with no display text and kept in pkSet.
            // Rows are matched against the number field, so these values act as bill numbers.
            JSONArray array = JSONArray.parseArray(infoNumbers.toString());
            F7SelectedList selectedList = (F7SelectedList) this.getControl("f7selectedlistap");
            List<ValueTextItem> items = new ArrayList<>();
            Set<String> pkSet = new HashSet<>();
            for (Object pks : array) {
                String pkStr = pks.toString();
                ValueTextItem item = new ValueTextItem(pkStr, null);
                items.add(item);
                pkSet.add(pkStr);
            }
            selectedList.addItems(items);
            getView().updateView("f7selectedlistap");
            // 选中行
            BillList billList = (BillList) this.getControl("billlistap");
            DynamicObjectCollection collection = billList.getListModel().getQueryResult().getCollection();
            List<Integer> selectRowList = new ArrayList<>();
            // Only rows in the list's current query result are checked; the loop index i is the
            // row index passed to selectRows.
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject obj = collection.get(i);
                if (pkSet.contains(String.valueOf(obj.getString("number")))) {
                    selectRowList.add(i);
                }
            }
            // selectRows is skipped when no loaded row matches, although the side list has already
            // received the items.
            if (selectRowList.size() == 0) {
                return;
            }
            billList.selectRows(selectRowList.stream().mapToInt(Integer::valueOf).toArray());
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without return data is ignored for every action id.
        if (null == returnData) {
            return;
        }
        switch (actionId) {
            case "sim_red_confirm_bill_down":
                AllEleRedConfirmDownLoadRequestDTO request = (AllEleRedConfirmDownLoadRequestDTO) closedCallBackEvent.getReturnData();
                // The request built by the download dialog is handed to the task together with
                // this plugin and the same localized title used for the dialog.
                new RedConfirmBillDownloadTask().formDispatchTask(this, request,
                        ResManager.loadKDString("红字确认单下载", "RedConfirmCheckPlugin_0", "imc-sim-formplugin",
                                new Object[0]),
                        null);
                break;
            case "dispatchTask":
                // For this action the return data is a map whose taskinfo entry holds a TaskInfo
                // serialized as JSON.
                Map<String, Object> result = (Map<String, Object>) returnData;
                String taskInfoStr = (String) result.get("taskinfo");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // Nothing is shown until the task has ended and has non-blank result data; the
                    // result is a JSON map carrying a success flag and an errMsg text.
                    if (taskInfo.isTaskEnd()) {
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(taskInfo.getData())) {
                            Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                            Boolean success = (Boolean) data.get("success");
                            if (success) {
                                // On success, errMsg is shown as the success text for 6000 ms, and
                                // the refresh operation reloads the list so that newly downloaded
                                // bills appear.
                                this.getView().showSuccessNotification((String) data.get("errMsg"), 6000);
                                this.getView().invokeOperation("refresh");
                            } else {
                                this.getView().showErrorNotification((String) data.get("errMsg"));
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void search(SearchEnterEvent enterEvent) {
        // The base filter comes first, so searches can only narrow the same seller and buyer scope
        // set in afterCreateNewData.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(getCommonQFilter());
        List<Map<String, Object>> searchFields = enterEvent.getSearchFields();
        if (CollectionUtils.isNotEmpty(searchFields)) {
            for (Map<String, Object> search : searchFields) {
                List<String> fieldNames = (List<String>) search.get("fieldName");
                List<String> values = (List<String>) search.get("value");
                QFilter filter = null;
                // Each search entry becomes one OR group over every field name and value pair. For
                // example, fields [number, buyername] with value [A] give number ftlike %A% or
                // buyername ftlike %A%. The groups and the base filter are passed together as
                // separate filters.
                for (String fieldName : fieldNames) {
                    for (String value : values) {
                        if (filter == null) {
                            filter = new QFilter(fieldName, "ftlike", "%" + value + "%");
                        } else {
                            filter.or(fieldName, "ftlike", "%" + value + "%");
                        }
                    }
                }
                filters.add(filter);
            }
        }

        BillList billList = (BillList) this.getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        fp.setQFilters(filters);
        billList.setFilterParameter(fp);
        billList.refreshData();

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Every row in the event's collection is added to the side list, with the primary key as a
        // string for the value and the bill number for the text.
        F7SelectedList selectedList = (F7SelectedList) this.getControl("f7selectedlistap");
        ListSelectedRowCollection col = evt.getListSelectedRowCollection();
        List<ValueTextItem> items = new ArrayList<>();
        for (ListSelectedRow row : col) {
            ValueTextItem item = new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getNumber());
            items.add(item);
        }
        selectedList.addItems(items);
        getView().updateView("f7selectedlistap");
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        String param = (String) f7SelectedListRemoveEvent.getParam();
        BillList billList = (BillList) this.getControl("billlistap");
        // A blank parameter clears the whole list selection instead of removing a single row.
        if (StringUtils.isBlank(param)) {
            billList.clearSelection();
            return;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Selected rows are compared by primary key as a string or by number, because clicked items
        // carry String.valueOf of the key while preselected items carry the bill number.
        selectedRows.removeIf(row -> Objects.equal(row.getPrimaryKeyValue().toString(), param)
                || Objects.equal(row.getNumber(), param));
        // The remaining rows are restored as the selection, and the selection is cleared when none
        // remain.
        if (selectedRows.size() == 0) {
            billList.clearSelection();
        } else {
            billList.restoreSelection(selectedRows);
        }
    }
}
