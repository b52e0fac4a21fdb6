/*
 * Serializable request for paper-invoice print information, with the request path, account, seller
 * tax number, invoice identifiers, date and a print type. Every text field starts null. printType
 * is a primitive int, so it defaults to 0 and cannot be absent: an unset request still sends 0.
 */
package kd.imc.sim.common.dto.allele;

import java.io.Serializable;

/**
 * 数电纸质发票打印信息查询请求
 */
public class AllElePaperPrintRequestDTO implements Serializable {

    /**
     * A fixed version number, so the serialized form stays stable across recompiles as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The field keeps its underscore name, and so do its getter and setter.
     */
    private String request_path;
    private String account;
    private String salerTaxNo;
    private String govInvoiceType;
    /**
     * Both invoiceCode/invoiceNo and etaxInvoiceNo are carried. Which of them must be filled
     * depends on the invoice, and this class checks none of them.
     */
    private String invoiceCode;
    private String invoiceNo;
    private String etaxInvoiceNo;
    private String invoiceDate;
    /**
     * An int, so 0 is sent whenever the caller never sets it.
     */
    private int printType;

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

    public String getGovInvoiceType() {
        return govInvoiceType;
    }

    public void setGovInvoiceType(String govInvoiceType) {
        this.govInvoiceType = govInvoiceType;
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

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }
}
