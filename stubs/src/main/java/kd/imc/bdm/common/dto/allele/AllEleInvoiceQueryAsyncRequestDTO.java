/*
 * Replacement for the other module (kd.imc.bdm): a page of the result of an asynchronous invoice data download.
 */
package kd.imc.bdm.common.dto.allele;

public class AllEleInvoiceQueryAsyncRequestDTO {

    private String request_path;
    private String combinePatch;
    private String channelType;
    private String account;
    private String batchNo;
    private int currentPage;
    private int pageSize;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getCombinePatch() {
        return combinePatch;
    }

    public void setCombinePatch(String combinePatch) {
        this.combinePatch = combinePatch;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
