/*
 * Carries one invoice-sync query: the taxpayer and org, the account, device and terminal to read
 * from, the invoice type, an optional code and number, and a date range. It is a plain holder with
 * getters and setters and no checks.
 */
package kd.imc.sim.common.dto.syncinvoice;

/**
 * 同步发票请求：税号、组织、设备、日期范围、发票种类（oldInvoiceType 为导入任务上的原种类）
 */
public class SyncQueryInvoiceDTO {

    private String taxNo;
    /**
     * A boxed Long, so an unset org stays null instead of defaulting to zero.
     */
    private Long orgId;
    private String account;
    private String equipmentNo;
    private String equipmentType;
    private String terminalNo;
    /**
     * invoiceType is the type used by this query, while oldInvoiceType keeps the type recorded on
     * the import task. The two are stored separately, and nothing here keeps them in step.
     */
    private String invoiceType;
    private String oldInvoiceType;
    /**
     * The code and number are optional text and stay null unless set.
     */
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Both dates are plain strings. No format is enforced here, and nothing checks that startDate
     * comes before endDate, so callers must agree on both.
     */
    private String startDate;
    private String endDate;
    /**
     * A primitive boolean, so it reads false until set to true. Unlike the boxed fields, it can
     * never be null.
     */
    private boolean fromHistorySync;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getEquipmentNo() {
        return equipmentNo;
    }

    public void setEquipmentNo(String equipmentNo) {
        this.equipmentNo = equipmentNo;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getOldInvoiceType() {
        return oldInvoiceType;
    }

    public void setOldInvoiceType(String oldInvoiceType) {
        this.oldInvoiceType = oldInvoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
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

    public boolean isFromHistorySync() {
        return fromHistorySync;
    }

    public void setFromHistorySync(boolean fromHistorySync) {
        this.fromHistorySync = fromHistorySync;
    }
}
