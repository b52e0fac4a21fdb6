/*
 * Replacement for the other module (kd.imc.bdm): the seller of an issuing enterprise.
 */
package kd.imc.bdm.common.model;

public class SaleInfo {

    private String saleName;
    private String saleTaxNo;
    private String saleAddressAndTel;
    private String saleBankAndAccount;
    private String drawer;
    private String payee;
    private String reviewer;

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

    public String getSaleAddressAndTel() {
        return saleAddressAndTel;
    }

    public void setSaleAddressAndTel(String saleAddressAndTel) {
        this.saleAddressAndTel = saleAddressAndTel;
    }

    public String getSaleBankAndAccount() {
        return saleBankAndAccount;
    }

    public void setSaleBankAndAccount(String saleBankAndAccount) {
        this.saleBankAndAccount = saleBankAndAccount;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
