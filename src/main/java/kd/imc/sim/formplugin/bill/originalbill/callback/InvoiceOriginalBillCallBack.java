/*
 * Handles the confirm boxes and closed child pages raised from the original-bill list. Most
 * methods are tagged with an annotation that names the action key and whether the method answers a
 * confirm box or a closed page. They receive the list plugin as `that`, often load the rows
 * selected in the list view, act on them, and then clear the selection and reload the "billlistap"
 * list through refreshList. The issue and preview flows first look for tax differences between
 * negative bills and their red confirmations, and if any exist they open a further confirm box
 * that carries the return data as JSON. Both close flows clear per-bill "closestatus" cache keys
 * in finally blocks, whatever the outcome.
 */
package kd.imc.sim.formplugin.bill.originalbill.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.OriginalBillWithdrawHelper;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * The class holds no fields, so every call works only on the plugin and event it is given. The
 * unchecked suppression covers the casts of event return data to Map<String, Object>.
 */
@SuppressWarnings("unchecked")
/**
 * 该类中的方法会被动态调用。
 */
public class InvoiceOriginalBillCallBack {

    @CallBackAnnotation(value = "btn_bill_withdraw", callback = CallBackEnum.CONFIRM)
    public void billWithDrawConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only a Yes answer notifies the business system. The cast means this must be raised from
        // a list plugin, or a ClassCastException follows.
        if (event.getResult() == MessageBoxResult.Yes) {
            OriginalBillWithdrawHelper.notice2BusSys((AbstractListPlugin) that);
        }
    }

    /**
     * 已废弃，保留空实现
     */
    @Deprecated
    public void billIssuePushCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
    }

    /**
     * 已废弃，保留空实现
     */
    @Deprecated
    public void billPreviewCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
    }

    @CallBackAnnotation(value = {"btn_clickopeninvoice"}, callback = CallBackEnum.CLOSED)
    public void issuePushClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // Null return data means the child page closed without returning anything, so nothing is
        // issued.
        if(Objects.isNull(returnData)){
            return;
        }
        // The view is cast to IListView to read the selected rows, and only their primary keys are
        // passed on.
        ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        checkNegativeBillDiffIssuePush(that, returnData, rows.getPrimaryKeyValues());
    }

    /**
     * This is public so the issue flow can be entered with explicit bill ids as well as from the
     * closed callback. A non-empty difference report stops the flow at a confirm box with key
     * "negativeBillDiffIssuePush". An empty report leads straight to issuing.
     */
    public void checkNegativeBillDiffIssuePush(AbstractFormPlugin that, Map<String, Object> returnData, Object[] billIds) {
        // The bills are loaded in descending "originbillseq" order, which is the order their
        // difference report is built in.
        DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(billIds, "originbillseq desc");
        StringBuilder stringBuilder = BillHelper.getNegativeBillDiffError(bills);
        if (stringBuilder.length() > 0) {
            // The return map is serialized so it travels with the confirm box, and the handler for
            // "negativeBillDiffIssuePush" can resume issuing with the same data.
            String json = JSON.toJSONString(returnData);
            ViewUtil.openConfirm("negativeBillDiffIssuePush",
                    ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin", new Object[0]), that,
                    ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin", new Object[0]),
                    stringBuilder.toString(), json);
        } else {
            // With no differences found, issuing uses the original ids and the unchanged return
            // data.
            OriginalBillPluginIssueControl.issuePush(that, billIds, returnData);
        }
    }

    @CallBackAnnotation(value = {"sim_ori_preview"}, callback = CallBackEnum.CLOSED)
    public void billProcessPrevies(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if(Objects.isNull(returnData)){
            return;
        }
        ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        // Unlike the issue path, preview loads the selected bills without an explicit ordering.
        DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        StringBuilder stringBuilder = BillHelper.getNegativeBillDiffError(bills);
        if (stringBuilder.length() > 0) {
            String json = JSON.toJSONString(returnData);
            ViewUtil.openConfirm("negativeBillDiffPreview",
                    ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin", new Object[0]), that,
                    ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin", new Object[0]),
                    stringBuilder.toString(), json);
        } else {
            // The cast requires the calling plugin to be an InvoiceOriginalBillPlugin.
            InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = (InvoiceOriginalBillPlugin) that;
            // Setting "step" to "preview" changes the caller's map before the workbench opens with
            // it.
            returnData.put("step", "preview");
            invoiceOriginalBillPlugin.openWorkBench(that, bills,returnData);
        }
    }

    @CallBackAnnotation(value = {"quick_issue"}, callback = CallBackEnum.CLOSED)
    public void quickIssue(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The list reloads whether or not the quick-issue page returned anything.
        refreshList(that);
    }

    @CallBackAnnotation(value = {"addrelateinvoice"}, callback = CallBackEnum.CLOSED)
    public void addRelateInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillList billList = that.getView().getControl("billlistap");
        billList.refresh();
        refreshList(that);
        Object returnData = event.getReturnData();
        // The success notice appears for 3000 ms, and only when the child page returned exactly
        // the string "SUCCESS". Any other value, including null, shows nothing.
        if ("SUCCESS".equals(returnData)) {
            that.getView().showSuccessNotification(
                    ResManager.loadKDString("回填发票成功", "InvoiceOriginalBillCallBack_0", "imc-sim-formplugin", new Object[0]),
                    3000);
        }
    }

    /**
     * 导入完成刷新
     */
    @CallBackAnnotation(value = {"sim_original_bill_import"}, callback = CallBackEnum.CLOSED)
    public void importClosedCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // 导入完成后，关闭刷新列表
        if (event.getReturnData() != null) {
            that.getView().showSuccessNotification(ResManager.loadKDString("导入成功！", "InvoiceOriginalBillCallBack_1", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
        }
        refreshList(that);
    }

    /**
     * 预览
     */
    @CallBackAnnotation(value = {"sim_original_invs_preview"}, callback = CallBackEnum.CLOSED)
    public void invoicePreviewCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // 预览后，关闭刷新列表
        if (event.getReturnData() != null) {
            // Here the reload sits inside the null check, so closing the preview without a result
            // leaves the list untouched.
            that.getView().showSuccessNotification(ResManager.loadKDString("操作成功！", "InvoiceOriginalBillCallBack_2", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
            refreshList(that);
        }
    }

    @CallBackAnnotation(value = {"sim_bill_process", "sim_alle_bill_process"}, callback = CallBackEnum.CLOSED)
    public void billProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillList list = that.getView().getControl("billlistap");
        // The workbench is cleared for the selected rows before refreshList runs. Reversing the
        // order would lose those rows, because refreshList clears the selection.
        BillHelper.clearWorkbench(list.getSelectedRows());
        refreshList(that);
    }

    /**
     * 拆分工作台
     */
    @CallBackAnnotation(value = {"sim_split_process"}, callback = CallBackEnum.CLOSED)
    public void billSplitProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }

    /**
     * 作废成功关闭回调
     */
    @CallBackAnnotation(value = {"msg_inv_abolish"}, callback = CallBackEnum.CLOSED)
    public void closeCancelInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        //		针对二次确认回调处理
        Object returnData = event.getReturnData();
        // Both conditions must hold: a non-null result and an action id of "msg_inv_abolish". Only
        // then is the void success or error result handled. The reload after it always runs.
        if (returnData != null && "msg_inv_abolish".equals(event.getActionId())) {
            InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(that, returnData);
        }
        refreshList(that);
    }

    /**
     * 取消回填
     */
    @CallBackAnnotation(value = {"sim_cancel_relate_invoice_callkey"}, callback = CallBackEnum.CLOSED)
    public void cancelRelateInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }

    @CallBackAnnotation(value = {"isNotExsit"}, callback = CallBackEnum.CONFIRM)
    public void issusContinue(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            // On Yes, the selected bills are reloaded and checked again with a type set holding
            // only "-1".
            ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            HashSet<Object> typeSet = Sets.newHashSet();
            typeSet.add("-1");
            BillHelper.checkIssuePushSpecialCodeRemark(that, dynamicObjects, typeSet);
        } else {
            // On any other answer, the cached issue type for the selection is dropped, so a later
            // issue starts fresh.
            that.getPageCache().remove("select_bill_issyetype");
        }
    }

    /**
     * 关闭调用botp接口
     */
    @CallBackAnnotation(value = {"closeBills"}, callback = CallBackEnum.CONFIRM)
    public void closeBills(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // The bill numbers are collected before the try block. That way the finally block can
        // clear their cache keys even when the answer is No or closing throws.
        JSONArray array = new JSONArray();
        for (DynamicObject originalBill : dynamicObjects) {
            array.add(originalBill.getString("billno"));
        }
        try {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The notification and refresh run only when BotpHelper.closeBills returns
                // normally. An exception skips them but still reaches the cache cleanup.
                BotpHelper.closeBills(dynamicObjects);
                that.getView().showSuccessNotification(ResManager.loadKDString("关闭成功", "InvoiceOriginalBillCallBack_3", "imc-sim-formplugin", new Object[]{}));
                refreshList(that);
            }
        } finally {
            for (Object o : array) {
                // Each key is "closestatus" plus the bill number. For example, bill "B001" clears
                // "closestatus" + "B001".
                CacheHelper.remove("closestatus" + o);
            }
        }
    }

    /**
     * 调用EAS接口关闭单据
     */
    @CallBackAnnotation(value = {"closeEASBills"}, callback = CallBackEnum.CONFIRM)
    public void closeEasBills(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        List<String> billNos = Arrays.stream(bills).map(o -> o.getString("billno")).collect(Collectors.toList());
        try {
            // This early return still runs the finally block, so the cache keys are released on No
            // as well.
            if (event.getResult() != MessageBoxResult.Yes) {
                return;
            }
            // The first selected bill's "systemsource" picks the access config and callback config
            // for the whole batch.
            String systemSource = bills[0].getString("systemsource");
            DynamicObject accessConfigObj = CallbackHelperUtil.getAccessConfig(systemSource);
            if (null == accessConfigObj) {
                throw new KDBizException(String.format(ResManager.loadKDString("请先在[发票云]-[系统管理]-[业务系统]配置好业务系统编码[%s]", "InvoiceOriginalBillCallBack_4", "imc-sim-formplugin", new Object[0]), systemSource));
            }
            // The request body is built from the bill numbers as a JSON array, tagged with the
            // action name "closeEASBills".
            String param = EasBusinessHelper.getEasRequestData(JSONObject.toJSONString(billNos), "closeEASBills");
            QFilter systemSourceFilter = new QFilter("business_system_code", "=", systemSource);
            // The callback config is the single "invsm_callback_config" record whose
            // "business_system_code" equals the system source.
            DynamicObject callBackConfig = BusinessDataServiceHelper.loadSingle("invsm_callback_config", PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_config"), systemSourceFilter.toArray());
            String result = CallbackHelperUtil.postEas(callBackConfig, param, systemSource);
            // An empty response shows an error and returns without changing any bill's close
            // status.
            if (StringUtils.isEmpty(result)) {
                that.getView().showErrorNotification(ResManager.loadKDString("关闭失败，异常信息[eas单据关闭返回结果为空]", "InvoiceOriginalBillCallBack_5", "imc-sim-formplugin", new Object[0]));
                return;
            }
            JSONObject jsonObject = JSON.parseObject(result);
            // A response whose "errCode" is not OK throws, with its "description" in the message.
            if (!ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errCode"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("关闭失败 %s", "InvoiceOriginalBillCallBack_8", "imc-sim-formplugin", new Object[0]), jsonObject.getString("description")));
            }
            EasBusinessHelper.handleEasResponse(jsonObject);
            // Success depends on a second field, "errorCode". A response with errCode OK but a
            // different errorCode falls through to the error notification built from "message".
            if (ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errorCode"))) {
                // Every loaded bill is marked closed with "1" and saved together before the list
                // reloads.
                Arrays.stream(bills).forEach(o -> o.set("closestatus", "1"));
                SaveServiceHelper.update(bills);
                that.getView().showSuccessNotification(ResManager.loadKDString("关闭成功", "InvoiceOriginalBillCallBack_3", "imc-sim-formplugin", new Object[]{}));
                refreshList(that);
                return;
            }
            that.getView().showErrorNotification(String.format(ResManager.loadKDString("关闭失败，异常信息[eas单据关闭失败]%s", "InvoiceOriginalBillCallBack_9", "imc-sim-formplugin", new Object[0]), jsonObject.getString("message")));
        } finally {
            billNos.forEach(o -> CacheHelper.remove("closestatus" + o));
        }
    }

    /**
     * 选择回调，打开回冲工作台
     */
    @CallBackAnnotation(value = {"sim_origin_select"}, callback = CallBackEnum.CLOSED)
    public void selectInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> param = (Map<String, Object>) event.getReturnData();
        if (Objects.nonNull(param)) {
            // The reverse workbench opens with the returned map, using "sim_bill_process_reverse"
            // as both the page and the callback key. Its close is then handled by
            // reverseWorkbenchClose.
            ViewUtil.openDialog(that, param, "sim_bill_process_reverse", "sim_bill_process_reverse");
        }
    }

    /**
     * 回冲工作台关闭回调
     */
    @CallBackAnnotation(value = {"sim_bill_process_reverse"}, callback = CallBackEnum.CLOSED)
    public void reverseWorkbenchClose(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }

    private void refreshList(AbstractFormPlugin that) {
        BillList billList = that.getView().getControl("billlistap");
        // 刷新前清除选中项
        billList.clearSelection();
        billList.refresh();
    }
}
