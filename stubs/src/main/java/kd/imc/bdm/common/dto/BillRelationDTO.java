/*
 * Replacement for the other module (kd.imc.bdm): a relation of a source bill (sBillId) to the
 * bill made from it (tBillId).
 */
package kd.imc.bdm.common.dto;

public class BillRelationDTO {

    private Long sBillId;
    private Long tBillId;

    public BillRelationDTO(Long sBillId, Long tBillId) {
        this.sBillId = sBillId;
        this.tBillId = tBillId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }
}
