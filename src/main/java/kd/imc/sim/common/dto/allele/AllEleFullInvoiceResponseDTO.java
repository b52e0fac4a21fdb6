/*
 * One invoice returned by a full-pool query, with every field as text and a list of line items.
 * Amounts and the date stay strings, so parsing, and handling empty values, is left to the reader.
 * The item list starts null, not empty, so callers must check it before iterating.
 */
package kd.imc.sim.common.dto.allele;

import java.util.List;

/**
 * 数电全票池查询返回的一张发票（金额为文本）
 */
public class AllEleFullInvoiceResponseDTO {

    /**
     * invoiceCode and invoiceNo sit alongside a separate etaxInvoiceNo. An invoice may fill only
     * some of these, so a lookup key must not assume all three are set.
     */
    private String invoiceCode;
    private String invoiceNo;
    private String etaxInvoiceNo;
    private String invoiceType;
    /**
     * Status is the raw text from the response; no enum checks it here.
     */
    private String invoiceStatus;
    /**
     * The date is unparsed text in whatever format the response used.
     */
    private String invoiceDate;
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    private String buyerName;
    /**
     * Net amount, total tax and total are separate strings, and nothing here checks that net plus
     * tax equals total.
     */
    private String invoiceAmount;
    private String totalTaxAmount;
    private String totalAmount;
    private String specialType;
    private String remark;
    /**
     * Null until setItems is called; it is never defaulted to an empty list.
     */
    private List<AllEleFullInvoiceItemDTO> items;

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

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(String totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<AllEleFullInvoiceItemDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleFullInvoiceItemDTO> items) {
        this.items = items;
    }
}
