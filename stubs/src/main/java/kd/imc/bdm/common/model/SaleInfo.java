/*
 * Replacement for the other module (kd.imc.bdm): the seller (enterprise) of an organization.
 */
package kd.imc.bdm.common.model;

public class SaleInfo {

    private final String saleName;
    private final String saleTaxNo;

    public SaleInfo(String saleName, String saleTaxNo) {
        this.saleName = saleName;
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleName() {
        return saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    private String saleAddressAndTel;
    private String saleBankAndAccount;
    private String drawer;
    private String payee;
    private String reviewer;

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
