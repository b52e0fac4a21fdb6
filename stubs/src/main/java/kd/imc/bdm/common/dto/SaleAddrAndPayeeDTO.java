/*
 * Replacement for the other module (kd.imc.bdm): a seller's name, tax number, address and phone,
 * bank and account.
 */
package kd.imc.bdm.common.dto;

public class SaleAddrAndPayeeDTO {

    private String saleName;
    private String saleTaxNo;
    private String invoiceAddr;
    private String openUserBank;

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getInvoiceAddr() {
        return invoiceAddr;
    }

    public void setInvoiceAddr(String invoiceAddr) {
        this.invoiceAddr = invoiceAddr;
    }

    public String getOpenUserBank() {
        return openUserBank;
    }

    public void setOpenUserBank(String openUserBank) {
        this.openUserBank = openUserBank;
    }
}
