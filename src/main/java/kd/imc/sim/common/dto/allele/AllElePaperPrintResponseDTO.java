/*
 * Serializable print item returned per paper invoice: identifiers, the category code and the date,
 * all as text. Every field starts null. The category codes are unchecked strings, so an unlisted
 * value passes through unchanged.
 */
package kd.imc.sim.common.dto.allele;

import java.io.Serializable;

/**
 * 数电纸质发票的打印项：发票代码、号码、税局发票种类（85其他纸票 86纸质普票 87机动车 88二手车）、数电票号码、开票日期
 */
public class AllElePaperPrintResponseDTO implements Serializable {

    /**
     * A fixed version number, so the serialized form stays stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    private String invoiceCode;
    private String invoiceNo;
    /**
     * Kept as the raw string code; nothing here maps it to an enum.
     */
    private String invoiceCategory;
    private String etaxInvoiceNo;
    /**
     * The date is unparsed text.
     */
    private String invoiceDate;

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

    public String getInvoiceCategory() {
        return invoiceCategory;
    }

    public void setInvoiceCategory(String invoiceCategory) {
        this.invoiceCategory = invoiceCategory;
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
}
