/*
 * Validates red confirmation bills before red invoices are issued, and reports context back to the
 * caller. The validator looks up the seller tax number of the org in the option. It checks each
 * bill against the first bill's org and applicant and against that tax number. It then has
 * BotpHelper check the bills for partial red and find receivable invoices to cancel or red.
 * Results go into the operate option as salertaxno, account and, for multi-bill selections,
 * cancelOrRedArInvoiceBillPks. afterExecuteOperationTransaction copies them, with org, into a JSON
 * result message.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 红字信息表后端操作校验
 */
public class RedConfirmBillBeforeIssueOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads many bill fields, so it asks for the field list that PropertieUtil
        // builds for sim_red_confirm_bill instead of a hand-picked set.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                OperateOption option = getOption();
                // 获取当前组织下销方税号
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.parseLong(option.getVariableValue("org")));
                String taxNo = saleInfo.getSaleTaxNo();
                getOption().setVariableValue("salertaxno", taxNo);
                // 申请方、组织默认取第一张红字确认单的
                String applicantFirst = dataEntities[0].getDataEntity().getString("applicant");
                String orgFirst = dataEntities[0].getDataEntity().getString("org");

                Set<String> accountSet = new HashSet<>(4);
                // 被操作的红字确认单
                DynamicObject[] redConfirmBills = new DynamicObject[dataEntities.length];
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject redConfirmBill = dataEntities[i].getDataEntity();
                    accountSet.add(redConfirmBill.getString("account"));
                    // Example: bills with orgs 1, 1, 2 mark only the third. Errors are added per
                    // bill and the loop continues, so a bill may get both this error and the tax
                    // number error.
                    if (!redConfirmBill.getString("org").equals(orgFirst) || !redConfirmBill.getString("applicant").equals(applicantFirst)) {
                        addErrorMessage(dataEntities[i], ResManager.loadKDString("只支持选择相同组织，和相同申请方的红字确认单进行批量红冲,请重新选择。", "RedConfirmBillBeforeIssueOp_0",
                                "imc-sim-formplugin"));
                    }
                    //判断和组织关联的税号是否与红字确认单销方一致
                    // 特殊票种为02，或二手车发票且申请方为1时，取购方税号
                    String redTaxNo = redConfirmBill.getString("salertaxno");
                    // Example: a bill with specialtype 02 compares buyertaxno, and so does a
                    // used-car invoice with applicant 1. Any other bill compares salertaxno with
                    // the org's seller tax number.
                    if ("02".equals(redConfirmBill.getString("specialtype")) ||
                            (InvoiceUtils.isUsedCarInvoice(redConfirmBill.getString("invoicetype")) && redConfirmBill.getString("applicant").equals("1"))) {
                        redTaxNo = redConfirmBill.getString("buyertaxno");
                    }
                    if (!saleInfo.getSaleTaxNo().equals(redTaxNo)) {
                        addErrorMessage(dataEntities[i], ResManager.loadKDString("组织关联税号与该红字确认单税号不一致，不能进行红冲操作。", "RedConfirmBillBeforeIssueOp_1", "imc-sim-formplugin"));
                    }
                    // Each bill is collected whether or not it failed a check, and the whole array
                    // goes to both BotpHelper calls.
                    redConfirmBills[i] = redConfirmBill;
                }
                try {
                    // 校验红字确认单的部分红冲情况
                    BotpHelper.checkRedConfirmPartRed(redConfirmBills);
                } catch (MsgException me) {
                    // The helper's message is rethrown as a KDBizException. This ends validation
                    // for the whole batch instead of marking single bills.
                    throw new KDBizException(me.getErrorMsg());
                }
                // 获取需作废或红冲的应收发票
                JSONObject param = BotpHelper.cancelOrRedArInvoice(redConfirmBills, CancelRedEum.ISSUE_RED_CONFIRM);
                Integer billPksSize = param.getInteger("billPksSize");
                // 多张单据且存在相关单据时，传给前端
                if (redConfirmBills.length > 1 && billPksSize > 0) {
                    option.setVariableValue("cancelOrRedArInvoiceBillPks", param.toJSONString());
                }
                getOption().setVariableValue("account",accountSet.size() == 1 ? (String) accountSet.toArray()[0] : "");
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 返回组织下销方税号给前端
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("taxNo", operateOption.getVariableValue("salertaxno"));
        jsonObject.put("org",operateOption.getVariableValue("org"));
        jsonObject.put("account",operateOption.getVariableValue("account"));
        String cancelOrRedArInvoiceBillPks = "cancelOrRedArInvoiceBillPks";
        // The key is added to the reply only when the validator set it. The reply lacks it for a
        // single bill or when billPksSize is 0.
        if (operateOption.containsVariable(cancelOrRedArInvoiceBillPks)) {
            jsonObject.put(cancelOrRedArInvoiceBillPks, operateOption.getVariableValue(cancelOrRedArInvoiceBillPks));
        }
        operationResult.setMessage(jsonObject.toJSONString());
    }
}
