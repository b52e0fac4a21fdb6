/*
 * Query and paging parameters for downloading red confirmation bills, plus three flags the caller
 * sets to steer how results are handled. The int and boolean fields default to 0 and false. orgId
 * is a boxed Long, so it stays null until set. The boolean accessors use the get prefix rather
 * than is, so callers must use getUpdateHead and not isUpdateHead.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单下载请求：查询条件（身份 0 销方 1 购方、录入日期起止、对方税号、原蓝票、确认单编号）与分页；updateHead 只更新表头
 */
public class AllEleRedConfirmDownLoadRequestDTO {

    /**
     * The endpoint path and account are carried exactly as given, and this class builds neither.
     */
    private String request_path;
    private String account;
    /**
     * Defaults to 0 when unset, and no minimum is applied. Whether pages count from 0 or 1 is left
     * to the caller and the service.
     */
    private int page;
    private int pageSize;
    /**
     * Boxed so that an unset organization reads as null rather than 0.
     */
    private Long orgId;
    /**
     * The side code is held as a String, so compare it with equals and not with ==.
     */
    private String identity;
    /**
     * The entry-date bounds are text. No format is enforced, either one may be null, and a start
     * later than the end is stored as it is.
     */
    private String startDate;
    private String endDate;
    /**
     * The seller and buyer filters sit beside the other-side pair. Nothing here derives one set
     * from the other, so the caller fills whichever set the query needs.
     */
    private String salerName;
    private String salerTaxNo;
    private String buyerName;
    private String buyerTaxNo;
    private String otherSideTaxNo;
    private String otherSideName;
    /**
     * The original blue invoice code and number act as filters. Both are optional and unchecked.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String redConfirmBillNo;
    private boolean updateHead;
    /**
     * Defaults to false. This class attaches no behaviour to this flag or to fromAutoBusiness.
     */
    private boolean onlyUpdate;
    private boolean fromAutoBusiness;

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

    public int getPage() {
        return page;
    }

    /**
     * No bounds check is made, so zero or a negative value is stored as it is.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Stored without a check, so a pageSize of 0 is kept as 0.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getOtherSideTaxNo() {
        return otherSideTaxNo;
    }

    public void setOtherSideTaxNo(String otherSideTaxNo) {
        this.otherSideTaxNo = otherSideTaxNo;
    }

    public String getOtherSideName() {
        return otherSideName;
    }

    public void setOtherSideName(String otherSideName) {
        this.otherSideName = otherSideName;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public boolean getUpdateHead() {
        return updateHead;
    }

    public void setUpdateHead(boolean updateHead) {
        this.updateHead = updateHead;
    }

    public boolean getOnlyUpdate() {
        return onlyUpdate;
    }

    public void setOnlyUpdate(boolean onlyUpdate) {
        this.onlyUpdate = onlyUpdate;
    }

    public boolean getFromAutoBusiness() {
        return fromAutoBusiness;
    }

    public void setFromAutoBusiness(boolean fromAutoBusiness) {
        this.fromAutoBusiness = fromAutoBusiness;
    }
}
