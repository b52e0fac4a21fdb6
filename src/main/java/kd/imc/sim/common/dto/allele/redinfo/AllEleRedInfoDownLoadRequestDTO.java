/*
 * Request for an RPA download of red information forms, giving the endpoint path, account, seller
 * tax number and an apply-date window. The fields are strings that the class does not parse or
 * check.
 */
package kd.imc.sim.common.dto.allele.redinfo;

/**
 * 红字信息表下载请求（RPA）：账号与申请日期起止（yyyy-MM-dd）
 */
public class AllEleRedInfoDownLoadRequestDTO {

    private String request_path;
    private String account;
    private String salerTaxNo;
    /**
     * Both ends must already follow the documented pattern. A malformed pair, or a start later
     * than the end, is stored unchanged.
     */
    private String applyStartDate;
    private String applyEndDate;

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

    public String getApplyStartDate() {
        return applyStartDate;
    }

    public void setApplyStartDate(String applyStartDate) {
        this.applyStartDate = applyStartDate;
    }

    public String getApplyEndDate() {
        return applyEndDate;
    }

    public void setApplyEndDate(String applyEndDate) {
        this.applyEndDate = applyEndDate;
    }
}
