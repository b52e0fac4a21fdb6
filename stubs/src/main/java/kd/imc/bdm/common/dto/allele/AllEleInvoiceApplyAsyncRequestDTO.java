/*
 * Replacement for the other module (kd.imc.bdm): an application for an asynchronous invoice data download (answered with a batch number).
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

public class AllEleInvoiceApplyAsyncRequestDTO {

    private String request_path;
    private String combinePatch;
    private String channelType;
    private String account;
    private int dataType;
    private List<Integer> invoiceTypes;
    private String startDate;
    private String endDate;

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

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public List<Integer> getInvoiceTypes() {
        return invoiceTypes;
    }

    public void setInvoiceTypes(List<Integer> invoiceTypes) {
        this.invoiceTypes = invoiceTypes;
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
}
