/*
 * Handles what the user chose in the confirm boxes and dialogs opened by the bill split workbench.
 * Each annotated method is bound by CallBackAnnotation to a key and a callback kind (CONFIRM or
 * CLOSED) and gets the form plugin as `that`. It then acts on the view itself or passes data back
 * to the workbench custom control under an event name such as process/queryGoods. Values the user
 * confirms are read from the page cache, so they must be cached before the box opens; examples are
 * saveDataJsonArs, currentOrg, process/nextStep and sim_process_discount. Saving takes two steps:
 * the data_save confirmation writes the data and opens sim_data_save_tip, and saveDataCallBack
 * handles that dialog's close.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.ZeroTaxRateShowHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;

/**
 * 拆分工作台回调
 */
public class OriginalSplitWorkbenchCallBack {

    /**
     * Logs failures of the save confirmation together with the stack trace.
     */
    private static final Log LOGGER = LogFactory.getLog(OriginalSplitWorkbenchCallBack.class);

    /**
     * 退出工作台确认
     */
    @CallBackAnnotation(value = "workbrach_checkout", callback = CallBackEnum.CONFIRM)
    public void workOutConfirmCallBack(AbstractFormPlugin that,
                                       MessageBoxClosedEvent event) {
        // Only a Yes answer closes the workbench; any other result leaves it open as it is.
        if (event.getResult() == MessageBoxResult.Yes) {
            that.getView().close();
        }
    }

    /**
     * 保存数据——二次确认
     */
    @CallBackAnnotation(value = "data_save", callback = CallBackEnum.CONFIRM)
    public void saveDataConfirmCallBack(AbstractFormPlugin that,
                                        MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            // The save payload is the JSON text cached under saveDataJsonArs; its bill numbers are
            // used both for locking and for unlocking.
            String saveDataJsonArs = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "saveDataJsonArs");
            JSONObject jsonArs = JSONObject.parseObject(saveDataJsonArs);
            List<String> billNos = BillPreviewTabCustomEvent.getBillNoList(jsonArs);
            // The organization id is cached as a string; it is parsed to a long for locking but
            // passed as a string to the unlock call and to the dialog.
            String orgId = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg");
            // 开启事务
            TXHandle tx = TX.required();
            // Locking, converting and saving all run inside the transaction opened above, so a
            // failure in any of them marks the whole write for rollback.
            try {
                boolean previewSave = jsonArs.getBoolean("previewDataSave");
                // The finally block releases these locks by orgId and billNos, so the unlock runs
                // whether locking or saving succeeds or fails.
                BillOperationLockUtil.getBillsLock(
                        billNos,
                        previewSave,
                        Long.parseLong(orgId));
                // 取出已处理发票信息
                Map<String, List<DynamicObject>> invoicesByBill = BillSplitWorkBenchUtil.json2Array(that, jsonArs);
                // 处理单据聚合或者是拆单
                BillProcessTabUtil.saveInvoiceData(invoicesByBill);
                // Parameters for the save tip dialog: the processed bill list and split rules
                // taken from the payload, plus the organization id.
                Map<String, Object> customMap = Maps.newHashMap();
                customMap.put("data", jsonArs.getJSONArray("treatmentShowBillList"));
                customMap.put("splitrule", jsonArs.getJSONArray("splitrule"));
                // 组织id直接传递到回调
                customMap.put("orgId", orgId);
                // The dialog's key and its callback id are both sim_data_save_tip, so
                // saveDataCallBack below handles its close.
                ViewUtil.openDialog(that, customMap, "sim_data_save_tip", "sim_data_save_tip");
            } catch (Throwable e) {
                // On any throwable, the error is logged and shown, and the control is told that
                // preview/save_data failed before the transaction is marked for rollback.
                LOGGER.error(String.format("saveDataConfirmCallBack:%s", e.getMessage()), e);
                String errorInfo = String.format(ResManager.loadKDString("保存失败:%s", "OriginalSplitWorkbenchCallBack_0", "imc-sim-formplugin", new Object[0]), e.getMessage());
                String saveStatus = "preview/save_data";
                that.getView().showErrorNotification(errorInfo);
                // 调用抛出异常方法
                AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, saveStatus);
                // 标记事务回滚
                tx.markRollback();
            } finally {
                // Closing the handle ends the transaction, and the being_save_bill flag is cleared
                // on every outcome, as the No branch also does.
                tx.close();
                that.getPageCache().remove("being_save_bill");
                BillOperationLockUtil.unOperationLook(orgId, billNos);
            }
        } else {
            // 调用抛出异常方法
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "preview/save_data");
            // Nothing was locked on this path, so only the failure event and the flag removal are
            // needed.
            that.getPageCache().remove("being_save_bill");
        }
    }

    /**
     * 保存数据
     */
    @CallBackAnnotation(value = "sim_data_save_tip", callback = CallBackEnum.CLOSED)
    public void saveDataCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Forwards the save tip dialog's close event to the shared handler.
        BillProcessTabUtil.handleCustomEventSaveData(that, event);
    }

    /**
     * 修改销方地址
     */
    @CallBackAnnotation(value = "preview/change_saler_address", callback = CallBackEnum.CLOSED)
    public void selectSalerAddrCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Forwards the chosen seller address to the shared handler.
        BillProcessTabUtil.handleCustomEventSelectSalerAddr(that, event);
    }

    /**
     * 发票打印提醒
     */
    @CallBackAnnotation(value = "sim_inv_print_tipCALLBACK", callback = CallBackEnum.CLOSED)
    public void printCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Null or "InvPrintTipCancel" ends with the issue/showDetail error event. Any other return
        // must be a Map, and it reopens the same tip with the same callback id, so the tip repeats
        // until it is cancelled.
        if (!"InvPrintTipCancel".equals(event.getReturnData()) && null != event.getReturnData()) {
            if (event.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                ViewUtil.openDialog(that, returnData, "sim_inv_print_tip", "sim_inv_print_tipCALLBACK");
            }
        } else {
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "issue/showDetail");
        }
    }

    /**
     * 确认自定义框
     */
    @CallBackAnnotation(value = "common/show_confirm", callback = CallBackEnum.CONFIRM)
    public void showConfirmConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Forwards the confirm result of the generic confirm box.
        BillProcessTabUtil.handleCustomEventShowConfirm(that, event);
    }

    @Deprecated
    public void billSplitProcessNextCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
    }

    /**
     * 打开查询商品对话框
     */
    @CallBackAnnotation(value = "queryGoods", callback = CallBackEnum.CLOSED)
    public void queryGoods(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Closing the goods query without a selection does nothing.
        if (event.getReturnData() == null) {
            return;
        }
        // The shared goods handler builds the display map, and its xmmc entry holds the item name.
        Map<String, Object> showDataMap = CreateInvoiceControl.handleGoodsCodeCloseCallBack(event, that);
        //去掉开头的 *A0*
        String goodsName = (String) showDataMap.get("xmmc");
        if (goodsName != null) {
            // Only one leading segment of letters, digits, Chinese characters or 、 wrapped in
            // asterisks is removed, for example "*Cable*Wire" becomes "Wire".
            goodsName = goodsName.replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
            showDataMap.put("xmmc", goodsName);
        }
        // The cleaned map goes to the control as process/queryGoods.
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, showDataMap, "process/queryGoods");
    }

    /**
     * 下一步操作二次确认
     */
    @CallBackAnnotation(value = "process/nextStep", callback = CallBackEnum.CONFIRM)
    public void nextStep(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Yes hands the cached next-step parameter string to processNextStep; any other answer
        // sends process/editCancel with no data.
        if (event.getResult() == MessageBoxResult.Yes) {
            String nextStepParam = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "process/nextStep");
            BillSplitWorkBenchUtil.processNextStep(that, nextStepParam);
        } else {
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, null, "process/editCancel");
        }
    }

    /**
     * 折扣提示确认后打开折扣对话框
     */
    @CallBackAnnotation(value = "sim_process_discounttip", callback = CallBackEnum.CONFIRM)
    public void processDiscountTipConfirm(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            // The cached parameters are deserialized into a Map. The dialog's key and callback id
            // are both sim_process_discount, so closeProcessDiscount handles its close, and a
            // non-Yes answer does nothing.
            String processDiscountParams = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "sim_process_discount");
            ViewUtil.openDialog(that, SerializationUtils.fromJsonString(processDiscountParams, Map.class), "sim_process_discount", "sim_process_discount");

        }
    }

    /**
     * 关闭折扣对话框
     */
    @CallBackAnnotation(value = "sim_process_discount", callback = CallBackEnum.CLOSED)
    public void closeProcessDiscount(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> processMap = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            // The entry keyed invRealtion is cached as JSON under invRelations before the zero-tax
            // helper adjusts the map. The map is then sent as process/nextstepcheck.
            AbstractBillWorkbenchCustomEvent.putPageCache(that, "invRelations", SerializationUtils.toJsonString(processMap.get("invRealtion")));
            // 处理零税率商品编码
            ZeroTaxRateShowHelper.dealProcessInvoiceAndItem(processMap);
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, processMap, "process/nextstepcheck");
        }
    }

    /**
     * 关闭指定折扣对话框
     */
    @CallBackAnnotation(value = "process/specifiedDiscount", callback = CallBackEnum.CLOSED)
    public void closeSpecifiedDiscount(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> processMap = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            // A non-null result is passed on unchanged under the same event name.
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, processMap, "process/specifiedDiscount");
        }
    }

    /**
     * 关闭抬头下拉框（查询数据）
     */
    @CallBackAnnotation(value = "process/openbuyerlist", callback = CallBackEnum.CLOSED)
    public void queryBuyerCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            // Buyer selection is handled by the bill workbench callback, and the return data must
            // be a ListSelectedRowCollection.
            OriginalBillWorkbenchCallBack customEventCallBack = new OriginalBillWorkbenchCallBack();
            customEventCallBack.queryBuyerReturn(that, (ListSelectedRowCollection) event.getReturnData());
        }
    }

}
