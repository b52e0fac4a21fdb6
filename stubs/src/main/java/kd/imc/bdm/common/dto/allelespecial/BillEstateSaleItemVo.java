/*
 * Replacement for the other module (kd.imc.bdm): an estate line of an estate sale or lease invoice.
 */
package kd.imc.bdm.common.dto.allelespecial;

public class BillEstateSaleItemVo {

    public String estateId;
    public String areaunit;

    public String getEstateId() {
        return estateId;
    }

    public String getAreaunit() {
        return areaunit;
    }
}
