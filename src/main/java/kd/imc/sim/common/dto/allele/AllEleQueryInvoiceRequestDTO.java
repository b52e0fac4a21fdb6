/*
 * Carries the two lookup keys for an invoice file query, a tax number and an invoice number, as
 * plain strings that nothing here checks.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票文件查询请求
 */
public class AllEleQueryInvoiceRequestDTO {

    private String taxNo;
    private String invoiceNo;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
