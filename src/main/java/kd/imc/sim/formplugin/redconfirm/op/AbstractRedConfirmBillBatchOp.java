/*
 * Runs validation and reply logic shared by batch actions on red confirmation bills, and
 * RedConfirmBillBeforeRevokeOp uses it as its base. onPreparePropertys loads the bill fields that
 * this validator and subclass validators read. The validator resolves the seller tax number for
 * the org given in the option, blocks bills whose batch status contains 中, and works out one
 * shared account. It stores both values back in the operate option.
 * afterExecuteOperationTransaction then reads those values and statusDescription, and returns them
 * as a JSON string in the operation result message.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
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
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * description:
 * 红字确认单批量操作的抽象类
 */
public class AbstractRedConfirmBillBatchOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Subclasses rely on this list: the revoke checks read confirmstatus, uploadstatus,
        // enteridentity, originalinvoicecode and both tax numbers from these loaded bills.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("confirmstatus");
        fieldKeys.add("number");
        fieldKeys.add("orderno");
        fieldKeys.add("originalinvoicecode");
        fieldKeys.add("salertaxno");
        fieldKeys.add("buyertaxno");
        fieldKeys.add("enteridentity");
        fieldKeys.add("uploadstatus");
        fieldKeys.add("batchstatus");
        fieldKeys.add("applicant");
        fieldKeys.add("account");
    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                OperateOption option = getOption();
                // 获取当前组织下销方税号
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.parseLong(option.getVariableValue("org")));
                String taxNo = saleInfo.getSaleTaxNo();
                getOption().setVariableValue("salertaxno", taxNo);
                // 被操作的红字确认单
                Set<String> accountSet = new HashSet<>(4);
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject redConfirmBill = dataEntity.getDataEntity();
                    // 如果单据批量处理状态含【中】，则不允许操作
                    String batchStatus = redConfirmBill.getString("batchstatus");
                    if (batchStatus.contains("中")) {
                        // 红字确认单【%1$s】流水号[%2$s]的状态为[%3$s]，请稍后再试。
                        String message = String.format(ResManager.loadKDString("红字确认单【%1$s】流水号[%2$s]的状态为[%3$s]，请稍后再试。", "AbstractRedConfirmBillBatchOp_0", "imc-sim-formplugin",
                                        new Object[0]),
                                redConfirmBill.getString("number"), redConfirmBill.getString("orderno"), batchStatus);
                        // The error is recorded and the loop goes on, so each blocked bill gets
                        // its own message and its account is still collected.
                        addErrorMessage(dataEntity, message);
                    }
                    accountSet.add(redConfirmBill.getString("account"));
                }
                // 仅当所有单据账户相同时传递账户，否则传空
                getOption().setVariableValue("account",accountSet.size() == 1 ? (String) accountSet.toArray()[0] : "");
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String statusDescription = operateOption.getVariableValue("statusDescription");
        String taxNo = operateOption.getVariableValue("salertaxno");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("statusDescription", statusDescription);
        jsonObject.put("taxNo", taxNo);
        jsonObject.put("account",operateOption.getVariableValue("account"));
        // The keys are statusDescription, taxNo and account. statusDescription comes from the
        // caller's option, because nothing here sets it.
        operationResult.setMessage(jsonObject.toJSONString());
    }

}
