/*
 * Request to revoke one red confirmation bill, addressed by its bureau uuid and sent with the
 * endpoint path, account and seller tax number. All fields are plain, unchecked strings.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单撤销请求（税务服务平台）：确认类型 C 为撤销
 */
public class AllEleRedConfirmRevokeRequestDTO {

    private String request_path;
    private String account;
    private String salerTaxNo;
    private String govRedConfirmBillUuid;
    /**
     * Held as text, so a value with the wrong case or an empty value is stored unchanged. Compare
     * it with equals.
     */
    private String confirmType;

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

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getConfirmType() {
        return confirmType;
    }

    public void setConfirmType(String confirmType) {
        this.confirmType = confirmType;
    }
}
