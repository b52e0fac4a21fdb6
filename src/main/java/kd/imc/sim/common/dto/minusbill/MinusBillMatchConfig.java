/*
 * Holds the rules for matching a negative bill to blue invoices: whether amount or quantity is the
 * basis, and which header and line field names must be equal. MinusBillDTO carries one of these
 * per bill.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.List;

/**
 * 负数单据匹配蓝票的规则：匹配基准（金额或数量）与须一致的表头、明细字段
 */
public class MinusBillMatchConfig {

    private Long id;
    /**
     * A boxed Boolean, so it can be null as well as true or false. Unboxing a null value into a
     * boolean throws NullPointerException.
     */
    private Boolean amountStandard;
    /**
     * Both field lists start empty, so an unset config names no fields that must agree.
     */
    private List<String> headField = new ArrayList<>();
    private List<String> itemField = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Boolean getAmountStandard() { return amountStandard; }
    public void setAmountStandard(Boolean amountStandard) { this.amountStandard = amountStandard; }
    public List<String> getHeadField() { return headField; }
    public void setHeadField(List<String> headField) { this.headField = headField; }
    public List<String> getItemField() { return itemField; }
    public void setItemField(List<String> itemField) { this.itemField = itemField; }
}
