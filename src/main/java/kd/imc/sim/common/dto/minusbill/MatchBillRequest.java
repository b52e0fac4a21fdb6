/*
 * Gathers the bills for one matching run. These are the match or merge bills to be matched, the
 * original bills split by whether they already have match bills, their relations, and the
 * bill-to-match-bill relation rows. Every collection except matchBillsOrMergeBills starts empty,
 * so callers can add to it without a null check. Setters keep the caller's references and do not
 * copy them.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 一次匹配的单据：未匹配过的原始单据（合并后匹配）、已有匹配单的原始单据、待匹配的合并单或匹配单及关联关系
 */
public class MatchBillRequest {

    /**
     * Has no initializer, unlike the fields that follow, so it stays null until
     * setMatchBillsOrMergeBills runs.
     */
    private List<DynamicObject> matchBillsOrMergeBills;
    private List<DynamicObject> noMatchOriginalBills = new ArrayList<>();
    private List<DynamicObject> matchOriginalBills = new ArrayList<>();
    private List<BillRelationDTO> relations = new ArrayList<>();
    /**
     * Starts as a zero-length array, so a loop over it runs zero times instead of throwing. An
     * array cannot grow, so adding rows means replacing it through the setter.
     */
    private DynamicObject[] bill2MatchBillRelation = new DynamicObject[0];

    public List<DynamicObject> getMatchBillsOrMergeBills() { return matchBillsOrMergeBills; }
    public void setMatchBillsOrMergeBills(List<DynamicObject> matchBillsOrMergeBills) { this.matchBillsOrMergeBills = matchBillsOrMergeBills; }
    public List<DynamicObject> getNoMatchOriginalBills() { return noMatchOriginalBills; }
    public void setNoMatchOriginalBills(List<DynamicObject> noMatchOriginalBills) { this.noMatchOriginalBills = noMatchOriginalBills; }
    public List<DynamicObject> getMatchOriginalBills() { return matchOriginalBills; }
    public void setMatchOriginalBills(List<DynamicObject> matchOriginalBills) { this.matchOriginalBills = matchOriginalBills; }
    public List<BillRelationDTO> getRelations() { return relations; }
    public void setRelations(List<BillRelationDTO> relations) { this.relations = relations; }
    public DynamicObject[] getBill2MatchBillRelation() { return bill2MatchBillRelation; }
    public void setBill2MatchBillRelation(DynamicObject[] bill2MatchBillRelation) { this.bill2MatchBillRelation = bill2MatchBillRelation; }
}
