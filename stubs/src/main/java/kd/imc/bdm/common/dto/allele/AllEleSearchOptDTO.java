/*
 * Replacement for the other module (kd.imc.bdm): the search options of a page query of the full invoice pool.
 */
package kd.imc.bdm.common.dto.allele;

public class AllEleSearchOptDTO {

    private int pageNo;
    private int pageSize;
    private int dataType;
    private String invoiceCode;
    private String invoiceNo;
    private String qdInvoiceNo;
    private String invoiceType;
    private String startTime;
    private String endTime;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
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

    public String getQdInvoiceNo() {
        return qdInvoiceNo;
    }

    public void setQdInvoiceNo(String qdInvoiceNo) {
        this.qdInvoiceNo = qdInvoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
