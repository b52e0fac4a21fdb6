/*
 * Replacement for the other module (kd.imc.bdm): what to split: a bill (its items), the rule (a
 * bdm_bill_split_rule record, or the code imc_split_by_amount with the invoices' amounts), the
 * amount limit of one invoice and the numbers the invoices take from the bill's number.
 */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SplitRequestDTO {

    private DynamicObject bill;
    private DynamicObject rule;
    private String ruleCode;
    private List<BigDecimal> amounts;
    private BigDecimal limitAmount = BigDecimal.ZERO;
    private Map<String, String> billNoMap;

    public DynamicObject getBill() { return bill; }
    public void setBill(DynamicObject bill) { this.bill = bill; }
    public DynamicObject getRule() { return rule; }
    public void setRule(DynamicObject rule) { this.rule = rule; }
    public String getRuleCode() { return ruleCode; }
    public void setRuleCode(String ruleCode) { this.ruleCode = ruleCode; }
    public List<BigDecimal> getAmounts() { return amounts; }
    public void setAmounts(List<BigDecimal> amounts) { this.amounts = amounts; }
    public BigDecimal getLimitAmount() { return limitAmount; }
    public void setLimitAmount(BigDecimal limitAmount) { this.limitAmount = limitAmount; }
    public Map<String, String> getBillNoMap() { return billNoMap; }
    public void setBillNoMap(Map<String, String> billNoMap) { this.billNoMap = billNoMap; }
}
