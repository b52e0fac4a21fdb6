/*
 * Request for the lines of one red confirmation bill. It names the bill by bureau uuid or by bill
 * number, together with the endpoint path, account and seller tax number. All five fields are
 * plain strings with no checks, so the sender decides which key is filled.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单明细下载请求：按 uuid 或确认单编号取一张确认单的明细
 */
public class AllEleRedConfirmItemDownLoadRequestDTO {

    private String request_path;
    private String account;
    /**
     * Either this or redConfirmBillNo identifies the bill. Nothing here requires one of them to be
     * set or stops both being set.
     */
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    private String salerTaxNo;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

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

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }
}
