/*
 * Holds the callback handlers for the invoice application bill form. Each public handler is bound
 * through CallBackAnnotation to a dialog or message-box id, with CLOSED for child dialogs and
 * CONFIRM for message boxes, and works on the view and model of the form plugin passed in as that.
 * The preview path runs in two steps: closing sim_ori_preview checks org permission and tax tail
 * differences, then either asks for confirmation or opens sim_bill_process. Closing
 * sim_bill_process clears the workbench and refreshes the form. The levy-mode confirm handlers
 * clear the item entry and adjust the remark and related fields.
 */
package kd.imc.sim.formplugin.bill.originalbill.callback;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;

/**
 * 开票申请单回调
 */
public class InvoiceOriginalFormCallBack  {

    /**
     * 处理开票弹窗关闭的回调
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = {"btn_clickopeninvoice"}, callback = CallBackEnum.CLOSED)
    public void issuepushClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        //返回值为空时直接return
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A null return map means the dialog closed without handing data back, so nothing is
        // issued.
        if (Objects.isNull(returnData)) {
            return;
        }
        Object pk = that.getView().getModel().getDataEntity().getPkValue();
        // The current bill's key is wrapped in a one-element array because the issue check works
        // on a list of keys.
        new InvoiceOriginalBillCallBack().checkNegativeBillDiffIssuePush(that, returnData, new Object[]{pk});

    }

    @CallBackAnnotation(value = {"quick_issue"}, callback = CallBackEnum.CLOSED)
    public void quickIssue(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The form is put into view status first, and the refresh operation then reloads the bill
        // in that status.
        that.getView().setStatus(OperationStatus.VIEW);
        that.getView().invokeOperation("refresh");
    }


    /**
     * 开票二次确认回调（已废弃）
     */
    @Deprecated
    public void billIssuePushCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
    }

    @CallBackAnnotation(value = "CLEAR_BILL_ITEM", callback = CallBackEnum.CONFIRM)
    public void clearBillItemConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only a Yes answer acts; any other result leaves the item rows as they are.
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            view.getModel().deleteEntryData("sim_original_bill_item");
        }
    }

    @CallBackAnnotation(value = "CLOSED_QUOTA_CONFIRM", callback = CallBackEnum.CONFIRM)
    public void closedQuotaConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Concatenating with "" turns a null seller tax number or jqbh into the text "null" rather
        // than throwing.
        SynchronizationQuotaHelper.closedCallBack(event, that, that.getView().getModel().getValue("salertaxno") + "", that.getView().getModel().getValue("jqbh") + "");

    }

    /**
     * 征税方式改变后回调
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "ZSFS_REDUCED_LEVY", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2ReducedLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            //更新发票备注
            OriginalBillPluginZSFSControl.changeInvoiceRemarkByDeduction(view);
            //删除开票项目
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(view);

            //添加一个空行
            EntryGrid grid = that.getControl("sim_original_bill_item");
            // The grid's row count, read after the old items are deleted, is handed to addRow to
            // place the single blank row.
            Object rowcount = grid.getEntryData().getData().get("rowcount");
            OriginalBillPluginRowControl.addRow(that.getView(), (Integer) rowcount);
        }
    }
    @CallBackAnnotation(value = "ZSFS_DIFFERENCE_LEVY", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2DifferenceLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            //删除开票项目
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(view);
            // Under difference levy the tax adjust field is disabled; this handler does not enable
            // it again.
            view.setEnable(false, "taxadjust");
        }
    }
    @CallBackAnnotation(value = "ZSFS_NORMAL", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2NormalLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(that.getView());
            OriginalBillPluginZSFSControl.changeInvoiceRemarkByDeduction(that.getView());

        }
    }
    @CallBackAnnotation(value = "ZSFS_REDUCED_TAX", callback = CallBackEnum.CONFIRM)
    public void changeZSFSREDUCEDTaxConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(that.getView());
            // The reduction tax type field is shown only when the seller tax number is not on the
            // Lqpt channel; otherwise its visibility is left unchanged.
            if (!EnterpriseHelper.isLqptChannel((String) that.getView().getModel().getValue("salertaxno"))) {
                //非Lqpt渠道时显示减按计征类型
                that.getView().setVisible(true, "reductiontaxtype");
            }
            // The special type is reset to "00" once reduced tax is confirmed.
            that.getView().getModel().setValue("specialtype", "00");
        }
    }

    /**
     * 预览二次确认回调（已废弃）
     */
    @Deprecated
    public void billPreviewCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {}


    /**
     * 预览开票弹窗回调
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "sim_ori_preview", callback = CallBackEnum.CLOSED)
    public void billProcessPrevies(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Permission is checked before the null-return test, so a user without the org permission
        // gets the exception even when the dialog was cancelled.
        checkOrgPermission(that);
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        Object pk = that.getView().getModel().getDataEntity().getPkValue();
        returnData.put("pks", new Object[]{pk});
        // The step value "preview" together with the key array is what sim_bill_process receives.
        returnData.put("step", "preview");

        //校验开票申请单与红字确认单的税额尾差
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, "sim_original_bill");
        StringBuilder stringBuilder = BillHelper.getNegativeBillDiffError(new DynamicObject[]{dynamicObject});
        // A non-empty builder means at least one tax tail difference against the red confirmation
        // was found.
        if (stringBuilder.length()>0){
            // Before serialising, pks is overwritten with the bare key instead of the array; this
            // JSON travels as the payload of the negativeBillDiffPreview confirm.
            returnData.put("pks", pk);
            String json = JSON.toJSONString(returnData);
            ViewUtil.openConfirm("negativeBillDiffPreview", ResManager.loadKDString(
                            "以下开票申请单与红字确认单存在税额尾差，是否继续?","InvoiceOriginalBillCallBack_10",
                            "imc-sim-formplugin", new Object[0]), that,
                    ResManager.loadKDString("取消","InvoiceBatchPlugin_27", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("确认", "InvoiceBatchPlugin_28",
                            "imc-sim-formplugin", new Object[0]), stringBuilder.toString(), json);
        }else {
            // With no differences, the process dialog opens directly; closing it runs
            // billProcessCallback.
            ViewUtil.openDialog(that, returnData, "sim_bill_process", "sim_bill_process");
        }



    }


    /**
     * 清理工作台并刷新页面
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = {"sim_bill_process", "sim_alle_bill_process"}, callback = CallBackEnum.CLOSED)
    public void billProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The workbench entry for this bill is cleared before the refresh, so the reloaded form
        // does not show stale workbench data.
        BillHelper.clearWorkbench(new Object[]{that.getView().getModel().getDataEntity().getPkValue()});
        that.getView().invokeOperation("refresh");
    }

    /**
     * 拆分处理回调，刷新页面
     */
    @CallBackAnnotation(value = {"sim_split_process"}, callback = CallBackEnum.CLOSED)
    public void billSplitProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        that.getView().invokeOperation("refresh");
    }

    /**
     * Throws a KDBizException naming the organisation when the user lacks the show invoice
     * permission for the bill's org; orgid is read both as an id and as a DynamicObject for its
     * name.
     */
    private void checkOrgPermission (AbstractFormPlugin that) {
        IDataModel model = that.getView().getModel();
        if (!PermissionHelper.checkOrgPermission(that, ImcPermItemEnum.IMC_SIM_SHOW_INVOICE, DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")))){
            DynamicObject org = (DynamicObject) model.getValue("orgid");
            // 您没有%1$s组织的%2$s权限，请重新选择数据
            throw new KDBizException(String.format(ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据", "InvoiceOriginalFormCallBack_1", "imc-sim-formplugin", new Object[0]), org.getString("name"), ImcPermItemEnum.IMC_SIM_SHOW_INVOICE));
        }
    }
}
