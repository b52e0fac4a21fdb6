/*
 * Replacement for the other module (kd.imc.bdm): the merged bills and the relations of each
 * source bill to the merged bill made from it.
 */
package kd.imc.bdm.common.dto.merge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

public class MergeResponseDTO {

    private List<DynamicObject> bills = new ArrayList<>();
    private List<BillRelationDTO> relations = new ArrayList<>();

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }
}
