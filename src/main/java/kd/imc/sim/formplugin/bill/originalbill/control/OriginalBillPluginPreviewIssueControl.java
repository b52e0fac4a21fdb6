/*
 * Runs the preview-invoicing checks for a single bill and, if every check passes, opens the
 * sim_ori_preview dialog, whose closing is handled by billProcessPrevies. The checks run in a
 * fixed order: source type against the operation, red-info special invoice, red confirmation
 * usage, normal red reason, org permission, multiple blue codes, bill status, then invoice
 * validation. Some failures show a message and return, while others throw. Every exception inside
 * the block is caught and shown as a tip notification, so no failure reaches the caller.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 预览开票
 */
public class OriginalBillPluginPreviewIssueControl implements SimFormPluginConstellationUntrans {
    /**
     * 预览开票
     *
     * @param bill
     * @param that
     */
    public static void openProcessPreview(DynamicObject bill, AbstractFormPlugin that) {
        try {
            // A plugin instance is created only to call its instance checks isSpecialInvoice and
            // checkBillStatus.
            InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = new InvoiceOriginalBillPlugin();
            String description = "预览开票";
            Object billSourceType = bill.get("billsourcetype");
            // With the fixed description "预览开票", only source type "C" is rejected: "B" passes
            // because the description matches the preview exemption, and "D" passes because it is
            // not "作废发票".
            checkDescription(description, billSourceType);
            DynamicObject[] bills = new DynamicObject[]{bill};
            // For red-info bills, a false result from the special invoice check ends the preview
            // quietly.
            if (BillHelper.isRedInfo(bill) && !invoiceOriginalBillPlugin.isSpecialInvoice(that, bills, "isPreview")) {
                return;
            }

            // 处理红字确认单信息
            if (RedConfirmHelper.isRedConfirmBill(bill)) {
                // Both red confirmation checks run only for bills linked to a red confirmation.
                RedConfirmHelper.checkOriginalBillRedConfirmInfo(bill);
                RedConfirmHelper.checkRedConfirmBillNoUsed(bill);
            }

            // 校验红字普票信息
            CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(bills, Boolean.TRUE, Boolean.FALSE);
            ArrayList<String> errMsgList = result.getErrMsgList();
            // Any normal red reason error shows a confirm listing the messages, one per line, and
            // the preview stops.
            if (!errMsgList.isEmpty()) {
                String errMsg = String.join("\r\n", errMsgList);
                ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString(
                                "以下红字普票数据存在问题，请修正","OriginalBillPluginPreviewIssueControl_1",
                                "imc-sim-formplugin", new Object[0]), that,
                        ResManager.loadKDString("取消","OriginalBillPluginPreviewIssueControl_2", "imc-sim-formplugin", new Object[0]),
                        ResManager.loadKDString("确认", "OriginalBillPluginPreviewIssueControl_3", "imc-sim-formplugin", new Object[0]), errMsg);
                return;
            }
            ArrayList<DynamicObject> updateList = result.getUpdateList();
            // 更新处理
            if (!updateList.isEmpty()) {
                // Corrections returned by the check are saved at once, so they persist even if a
                // later check fails.
                ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }


            // A failed org permission check throws, and the catch below turns it into a tip
            // notification.
            if (!PermissionHelper.checkOrgPermission(that, ImcPermItemEnum.IMC_SIM_SHOW_INVOICE,
                    DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")))) {
                // 您没有%1$s组织的%2$s权限，请重新选择数据
                throw new KDBizException(String.format(ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据", "OriginalBillPluginPreviewIssueControl_17", "imc-sim-formplugin", new Object[0]), bill.getDynamicObject("orgid").getString("name"), ImcPermItemEnum.IMC_SIM_SHOW_INVOICE));
            }
            // A bill carrying more than one blue invoice code and number cannot be previewed; the
            // tip shows its bill number.
            if (InvoiceOriginalBillPlugin.checkBlueInvoiceOriginalBill(bill)) {
                that.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("单据编号(%s)的单据包含多个蓝票代码和蓝票号码,不允许预览开票",
                                        "OriginalBillPluginPreviewIssueControl_5", "imc-sim-formplugin", new Object[0]),
                                bill.getString("billno")), Integer.valueOf(2000));
                return;
            }
            // 处理中，不能操作按钮
            invoiceOriginalBillPlugin.checkBillStatus(true, bill);
            BillCheckProcessDto checkProcess = new BillCheckProcessDto(true, true);
            // A failed validation result is turned into an exception so the catch shows its
            // message.
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, checkProcess);
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            }
            HashMap<String, Object> param = Maps.newHashMapWithExpectedSize(2);
            param.put("pks", new Object[]{bill.getPkValue()});
            // Only the bill key array is passed; the step and other values are added when this
            // dialog closes.
            ViewUtil.openDialog(that, param, "sim_ori_preview", "sim_ori_preview");

        } catch (Exception e) {
            that.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * 校验
     *
     * @param description
     * @param billSourceType
     */
    @SdkDeprecated
    public static void checkDescription(String description, Object billSourceType) {
        // Worked cases: "手工处理" is rejected for special source types; "C" accepts only "作废发票"; "B"
        // accepts only "一键开票" and "预览开票"; "D" rejects only "作废发票"; any other source type passes
        // every rule except the manual one.
        if (("手工处理").equals(description) && OriginalBillConstant.isSpecialSourcType(billSourceType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("只有普通单支持%s", "OriginalBillPluginPreviewIssueControl_19", "imc-sim-formplugin", new Object[0]), description));
        }
        if (("C").equals(billSourceType) && !("作废发票").equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("作废单不支持%s，请使用作废发票", "OriginalBillPluginPreviewIssueControl_20", "imc-sim-formplugin", new Object[0]), description));
        }
        if (("B").equals(billSourceType) && !("一键开票").equals(description) && !("预览开票").equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("红冲单不支持%s", "OriginalBillPluginPreviewIssueControl_21", "imc-sim-formplugin", new Object[0]), description));
        }
        if (("D").equals(billSourceType) && ("作废发票").equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("重开单不支持%s", "OriginalBillPluginPreviewIssueControl_22", "imc-sim-formplugin", new Object[0]), description));
        }
    }
}
