/*
 * Extends the platform's AbstractValidator and overrides its validate hook.
 */
package kd.imc.sim.formplugin.bill.originalbill.op.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 单据关闭校验器
 *
 */
public class BillCloseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }


}
