/*
 * Persists the workbench's staged processing records and handles the dialog and message-box
 * callbacks of the processing tab. Saving replaces, rather than appends to, the sim_bill_workbench
 * rows of the bills involved. Each callback unpacks its dialog's return data and pushes a result
 * to the custom control under an event name such as preview/save_data. The saler-address callback
 * also rewrites the cached treatmentInvoiceList and re-renders the preview through
 * BillSplitWorkBenchUtil.showPreview.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 工作台处理页签的保存与对话框回调
 */
public class BillProcessTabUtil {

    /** 保存处理数据：先删去这些单据原有的暂存记录（sim_bill_workbench） */
    public static void saveInvoiceData(Map<String, List<DynamicObject>> records) {
        // Records arrive grouped per bill group, as json2Array builds them; flattening them lets
        // one delete and one save cover every group.
        List<DynamicObject> all = new ArrayList<>();
        records.values().forEach(all::addAll);
        // With no records nothing is deleted or saved, so an empty in-filter never reaches the
        // delete.
        if (all.isEmpty()) {
            return;
        }
        // Deleting by billid first means a bill saved again keeps only its newest records instead
        // of gaining duplicates; the delete and the save are two separate calls.
        DeleteServiceHelper.delete("sim_bill_workbench", new QFilter("billid", "in", all.stream().map(r -> r.getString("billid")).toArray()).toArray());
        SaveServiceHelper.save(all.toArray(new DynamicObject[0]));
    }

    /** 保存结果提示关闭：返回 close 时退出工作台，否则告诉控件已保存 */
    public static void handleCustomEventSaveData(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Any other return value, including null, is forwarded unchanged to the control.
        if ("close".equals(event.getReturnData())) {
            that.getView().close();
            return;
        }
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, event.getReturnData(), "preview/save_data");
    }

    /** 选择销方地址返回（saleraddr、salerbank 等）：改到全部待开发票上并刷新预览 */
    @SuppressWarnings("unchecked")
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // A null or non-map return leaves the cache and the preview untouched.
        if (!(event.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> address = (Map<String, Object>) event.getReturnData();
        // OrderedField keeps the group keys in their cached order. putAll overwrites same-named
        // keys on every invoice of every group, so a returned saleraddr replaces each invoice's
        // old value, and showPreview writes the changed list back to the cache.
        JSONObject invoiceList = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "treatmentInvoiceList"), com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String key : invoiceList.keySet()) {
            invoiceList.getJSONArray(key).forEach(invoice -> ((JSONObject) invoice).putAll(address));
        }
        BillSplitWorkBenchUtil.showPreview(that, invoiceList);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, address, "preview/change_saler_address");
    }

    /** 通用确认的回答发回控件 */
    public static void handleCustomEventShowConfirm(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        Map<String, Object> answer = new HashMap<>(2);
        // Any result other than Yes sends confirm=false.
        answer.put("confirm", event.getResult() == MessageBoxResult.Yes);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, answer, "common/show_confirm");
    }

    /** 选择地点返回：所选记录的 id 与编码发回控件 */
    public static void handleCustomEventopenQueryPlaceList(AbstractFormPlugin that, ClosedCallBackEvent event, String eventName) {
        if (!(event.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        JSONArray places = new JSONArray();
        // Only each selected row's primary key and number are sent; an empty selection sends an
        // empty array.
        for (ListSelectedRow row : (ListSelectedRowCollection) event.getReturnData()) {
            JSONObject place = new JSONObject();
            place.put("id", row.getPrimaryKeyValue());
            place.put("number", row.getNumber());
            places.add(place);
        }
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, places, eventName);
    }
}
