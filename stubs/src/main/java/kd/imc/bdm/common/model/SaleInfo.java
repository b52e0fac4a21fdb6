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
}
