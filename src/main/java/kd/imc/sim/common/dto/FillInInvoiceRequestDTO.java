/*
 * Pairs a list of invoices with the bills they fill. Both lists start empty, and the setters
 * replace them outright.
 */
package kd.imc.sim.common.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 回填请求：一批发票与其回填的开票申请单（按顺序分摊）
 */
public class FillInInvoiceRequestDTO {

    private List<FillInInvoiceDTO> invs = new ArrayList<>();
    private List<DynamicObject> bills = new ArrayList<>();

    public List<FillInInvoiceDTO> getInvs() {
        return invs;
    }

    public void setInvs(List<FillInInvoiceDTO> invs) {
        this.invs = invs;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }
}
