/*
 * Cancels matching from the negative invoice application side. A validator first rejects any bill
 * whose matchstatus is blank or unprocessed. Inside the transaction, the bills are mapped to their
 * match bill ids and the "cancel_match" operation is run on sim_match_bill. If that operation
 * fails, its error message is logged and thrown, which fails this operation too.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/**
 * 负数开票申请单取消匹配操作
 */
public class NegativeBillRevokeOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(NegativeBillRevokeOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // matchstatus must be loaded because the validator below reads it.
        e.getFieldKeys().add("matchstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String matchStatus = bill.getString("matchstatus");
                    // A blank status is treated the same as UN_PROCESS, so bills that were never
                    // matched are stopped before the transaction.
                    if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatus) || StringUtils.isBlank(matchStatus)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("未处理的负数开票申请单不支持取消匹配。",
                                "NegativeBillRevokeOpPlugin_0",
                                "imc-sim-formplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //获取匹配单
        Object[] ids = new NegativeBillRedOpPlugin().getMatchBillIdArrByOriginalBill(e.getDataEntities());
        //取消匹配
        OperationResult operationResult = OperationServiceHelper.executeOperate("cancel_match", "sim_match_bill", ids, operateOption);
        if (!operationResult.isSuccess()) {
            LOGGER.info("负数开票申请单取消匹配" + OperationConstant.getErrorMsg(operationResult));
            // The failure is rethrown with the same message so that this operation also fails.
            throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
        }
    }
}
