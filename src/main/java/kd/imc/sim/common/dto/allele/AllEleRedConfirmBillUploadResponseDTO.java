/*
 * Holds what comes back after a red confirmation bill is entered. The bureau uuid, bill number,
 * entry date and status are all raw strings that are neither parsed nor validated, and each stays
 * null until its setter runs.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 红字确认单上传（录入）结果：税局 uuid、确认单编号、录入日期、确认状态；乐企组合通道先返回批次号
 */
public class AllEleRedConfirmBillUploadResponseDTO {

    /**
     * The bureau-side key for the bill, kept apart from redConfirmBillNo. Either can be null when
     * a response carries only the other.
     */
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    private String redConfirmEnterDate;
    private String redConfirmBillStatus;
    /**
     * Set on its own when the first answer gives only a batch, so readers should not assume the
     * other four fields are filled.
     */
    private String batchNo;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
