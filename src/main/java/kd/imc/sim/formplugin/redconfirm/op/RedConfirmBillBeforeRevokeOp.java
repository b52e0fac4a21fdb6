/*
 * Adds revoke checks on top of AbstractRedConfirmBillBatchOp, whose validator stores the org's
 * seller tax number. For each selected bill whose uploadstatus is 1, the org's tax number must
 * equal the bill's buyer or seller tax number. Then, depending on enteridentity and confirmstatus,
 * it must equal the specific side allowed to revoke. Each such bill must also share the first
 * selected bill's confirm status. Off the lqpt channel, the NO_CONFIRM and ALL_CONFIRM statuses
 * also need an original invoice code. Failures are added per bill as error messages and do not
 * stop the loop.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;

/**
 * 红字信息表操作校验（主要校验一条或多条不允许做同一操作的红字表）
 */
public class RedConfirmBillBeforeRevokeOp extends AbstractRedConfirmBillBatchOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                // salertaxno is only present because the base validator, added by the super call
                // before this one, set it.
                String taxNo = getOption().getVariableValue("salertaxno");
                boolean lqptChannel = EnterpriseHelper.isLqptChannel(taxNo);
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                // The first selected bill sets the expected status for the batch, even if the
                // uploadstatus test below skips that bill itself.
                String firstConfirmStatus = dataEntities[0].getDataEntity().getString("confirmstatus");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject redConfirmBill = dataEntity.getDataEntity();
                    // Bills whose uploadstatus is anything other than 1 skip every check in this
                    // validator and pass.
                    if ("1".equals(redConfirmBill.getString("uploadstatus"))) {
                        String redConfirmBillNo = redConfirmBill.getString("number");
                        String confirmStatus = redConfirmBill.getString("confirmstatus");
                        // The value getBillCodeByDesc returns for the status fills the status slot
                        // of the error messages below.
                        String confirmDesc = RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus);
                        // 所选红字确认单的购方、销方税号均与当前组织的税号不一致时，不能撤销
                        if (StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"), taxNo)
                                || StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"), taxNo)
                        ) {

                            String enterIdentity = redConfirmBill.getString("enteridentity");
                            // With enteridentity 0, NO_CONFIRM and BUYER_CONFIRM require the org
                            // to be the seller, and ALL_CONFIRM requires it to be the buyer. Other
                            // statuses add no error here.
                            if (StringUtils.equals(enterIdentity, "0")) {
                                // 【未确认】状态，本企业非销方时不能撤销
                                if (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus)) {
                                    // The comparison ignores case, so a tax number that differs
                                    // from the org's only in letter case still matches.
                                    if (!StringUtils.equalsIgnoreCase(taxNo, redConfirmBill.getString("salertaxno"))) {
                                        // 红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】。
                                        String message = String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】。", "RedConfirmBillBeforeRevokeOp_1",
                                                        "imc-sim-formplugin", new Object[0]),
                                                redConfirmBillNo, confirmDesc);
                                        addErrorMessage(dataEntity, message);
                                    }
                                    // 【购方确认】状态，本企业非销方时不能撤销
                                } else if (RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(confirmStatus)) {
                                    if (!StringUtils.equalsIgnoreCase(taxNo, redConfirmBill.getString("salertaxno"))) {
                                        // 红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】。
                                        String message = String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】。", "RedConfirmBillBeforeRevokeOp_1",
                                                        "imc-sim-formplugin", new Object[0]),
                                                redConfirmBillNo, confirmDesc);
                                        addErrorMessage(dataEntity, message);
                                    }
                                    // 【全确认】状态，本企业非购方时不能撤销
                                } else if (RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {
                                    // Example: a bill with enteridentity 0 in ALL_CONFIRM whose
                                    // seller tax number equals the org's, but whose buyer tax
                                    // number does not, fails here with the seller message.
                                    if (!StringUtils.equalsIgnoreCase(taxNo, redConfirmBill.getString("buyertaxno"))) {
                                        // 红字确认单【%1$s】状态为【%2$s】,本企业为【销方】,不可【撤销】。
                                        String message = String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【销方】,不可【撤销】。", "RedConfirmBillBeforeRevokeOp_2",
                                                        "imc-sim-formplugin", new Object[0]),
                                                redConfirmBillNo, confirmDesc);
                                        addErrorMessage(dataEntity, message);
                                    }
                                }
                            } else if (StringUtils.equals(enterIdentity, "1")) {
                                // 【销方确认】状态，本企业非购方时不能撤销
                                if (RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(confirmStatus)) {
                                    // With enteridentity 1 the sides are reversed: SELLER_CONFIRM
                                    // needs the org to be the buyer, and ALL_CONFIRM needs it to
                                    // be the seller.
                                    if (!StringUtils.equalsIgnoreCase(taxNo, redConfirmBill.getString("buyertaxno"))) {
                                        // 红字确认单【%1$s】状态为【%2$s】,本企业为【销方】,不可【撤销】。
                                        String message = String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【销方】,不可【撤销】。", "RedConfirmBillBeforeRevokeOp_2",
                                                        "imc-sim-formplugin", new Object[0]),
                                                redConfirmBillNo, confirmDesc);
                                        addErrorMessage(dataEntity, message);
                                    }
                                    // 【全确认】状态，本企业非销方时不能撤销
                                } else if (RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {
                                    if (!StringUtils.equalsIgnoreCase(taxNo, redConfirmBill.getString("salertaxno"))) {
                                        // 红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】。
                                        String message = String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】。", "RedConfirmBillBeforeRevokeOp_1",
                                                        "imc-sim-formplugin", new Object[0]),
                                                redConfirmBillNo, confirmDesc);
                                        addErrorMessage(dataEntity, message);
                                    }
                                }
                            }
                        } else {
                            // 组织关联税号与红字确认单的购方、销方信息不一致，不能进行【撤销】操作。
                            String message = ResManager.loadKDString("组织关联税号与红字确认单的购方、销方信息不一致，不能进行【撤销】操作。", "RedConfirmBillBeforeRevokeOp_0",
                                    "imc-sim-formplugin", new Object[0]);
                            // This is reached when the org's tax number matches neither side,
                            // ignoring case. The role checks above are then skipped, but the
                            // status and invoice code checks below still run.
                            addErrorMessage(dataEntity, message);
                        }

                        // 所选红字确认单的状态是否一致
                        if (!firstConfirmStatus.equals(redConfirmBill.getString("confirmstatus"))) {
                            // 请选择【确认状态】不为空且一致的红字确认单进行【撤销】操作。
                            String message = ResManager.loadKDString("请选择【确认状态】不为空且一致的红字确认单进行【撤销】操作。", "RedConfirmBillBeforeRevokeOp_3",
                                    "imc-sim-formplugin", new Object[0]);
                            // Example: statuses X, X, Y mark only the third bill. The check
                            // compares with the first selected bill, not with the previous one.
                            addErrorMessage(dataEntity, message);
                        }

                        // 非乐企通道下，未确认、全确认状态的原发票代码必填
                        if (!lqptChannel) {
                            // On the lqpt channel this whole invoice code check is skipped.
                            if (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus) ||
                                    RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {
                                if (StringUtils.isBlank(redConfirmBill.getString("originalinvoicecode"))) {
                                    // 红字确认单【%1$s】状态为【%2$s】,不可【撤销】。
                                    String message = String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,不可【撤销】。", "RedConfirmBillBeforeRevokeOp_4",
                                                    "imc-sim-formplugin", new Object[0]),
                                            redConfirmBillNo, confirmDesc);
                                    // A bill can collect this error on top of the role and status
                                    // errors above.
                                    addErrorMessage(dataEntity, message);
                                }
                            }
                        }
                    }
                }

            }
        });
    }

}
