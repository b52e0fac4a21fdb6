/*
 * Adds the issuing party's tax number to the shared vehicle invoice fields. All inherited
 * accessors work unchanged.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 二手车销售统一发票查询返回的一张发票；开具方税号用于税务归属
 */
public class UsedCarFullInvoiceResponseDTO extends AllVehicleBillResponseDTO {

    private String issueTaxNo;

    public String getIssueTaxNo() {
        return issueTaxNo;
    }

    public void setIssueTaxNo(String issueTaxNo) {
        this.issueTaxNo = issueTaxNo;
    }
}
