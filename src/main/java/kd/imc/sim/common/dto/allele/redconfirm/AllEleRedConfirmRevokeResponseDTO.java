/*
 * Carries back one value after a revoke call, the bill's status text. It is unparsed and null
 * until set.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单撤销结果：撤销后的确认状态
 */
public class AllEleRedConfirmRevokeResponseDTO {

    private String redConfirmBillStatus;

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }
}
