/*
 * Checks each bill sent to submit. Only bills in status "A" whose closestatus is not "1" may pass.
 * Each failure adds one error naming the bill number.
 */
package kd.imc.sim.formplugin.bill.originalbill.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提交校验器：只有暂存（A）且未关闭的单据才能提交
 */
public class OriginalBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            // Status is checked first, so a closed bill that is also not in "A" gets only the
            // status message.
            if (!"A".equals(bill.getString("billstatus"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("单据%s不是暂存状态，不能提交", "OriginalBillSubmitValidator_0", "imc-sim-formplugin"), bill.getString("billno")));
            } else if ("1".equals(bill.getString("closestatus"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("单据%s已关闭，不能提交", "OriginalBillSubmitValidator_1", "imc-sim-formplugin"), bill.getString("billno")));
            }
        }
    }
}
