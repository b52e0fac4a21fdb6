/*
 * Holds the fill-in result as a map keyed by invoice.
 */
package kd.imc.sim.common.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.imc.bdm.common.dto.ArBillRelationExtensionDTO;

/**
 * 回填结果：发票（代码+号码，无代码时为号码）到其分摊到各单据（或明细）的部分
 */
public class FillInInvoiceResponseDTO {

    /**
     * LinkedHashMap keeps invoices in insertion order, so iteration follows the order they were
     * added.
     */
    private Map<String, List<ArBillRelationExtensionDTO>> relationMap = new LinkedHashMap<>();

    public Map<String, List<ArBillRelationExtensionDTO>> getRelationMap() {
        return relationMap;
    }

    public void setRelationMap(Map<String, List<ArBillRelationExtensionDTO>> relationMap) {
        this.relationMap = relationMap;
    }
}
