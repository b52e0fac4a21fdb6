/*
 * Replacement for the other module (kd.imc.bdm): the invoices a split gives and the relations of
 * their lines to the bill's lines.
 */
package kd.imc.bdm.common.dto.split;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

public class SplitResponseDTO {

    private final List<DynamicObject> invoices = new ArrayList<>();
    private final List<BillRelationDTO> relations = new ArrayList<>();

    public List<DynamicObject> getInvoices() { return invoices; }
    public List<BillRelationDTO> getRelations() { return relations; }
}
