/*
 * Value holder for one specified-discount relation. It carries source and target ids as strings, a
 * row index, and the specified amount and tax.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import java.math.BigDecimal;

/**
 * 指定折扣关系：负数行（sBillId）指定到正数行或其折扣行（tBillId）的含税金额与税额；index 为负数行在分录中的行号
 */
public class SpecifiedDiscountRelationDTO {

    private String sBillId;
    private String tBillId;
    private Integer index;
    /**
     * Zero defaults apply only to the no-argument constructor. The five-argument constructor
     * stores whatever it receives, null included.
     */
    private BigDecimal specifiedAmount = BigDecimal.ZERO;
    private BigDecimal specifiedTax = BigDecimal.ZERO;

    public SpecifiedDiscountRelationDTO() {
    }

    /**
     * Leaves tBillId and index null, describing an amount and tax for a source line that has no
     * target or row number yet.
     */
    public SpecifiedDiscountRelationDTO(String sBillId, BigDecimal specifiedAmount, BigDecimal specifiedTax) {
        this(sBillId, null, null, specifiedAmount, specifiedTax);
    }

    public SpecifiedDiscountRelationDTO(String sBillId, String tBillId, Integer index, BigDecimal specifiedAmount, BigDecimal specifiedTax) {
        this.sBillId = sBillId;
        this.tBillId = tBillId;
        this.index = index;
        this.specifiedAmount = specifiedAmount;
        this.specifiedTax = specifiedTax;
    }

    public String getsBillId() {
        return sBillId;
    }

    public void setsBillId(String sBillId) {
        this.sBillId = sBillId;
    }

    public String gettBillId() {
        return tBillId;
    }

    public void settBillId(String tBillId) {
        this.tBillId = tBillId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public BigDecimal getSpecifiedAmount() {
        return specifiedAmount;
    }

    public void setSpecifiedAmount(BigDecimal specifiedAmount) {
        this.specifiedAmount = specifiedAmount;
    }

    public BigDecimal getSpecifiedTax() {
        return specifiedTax;
    }

    public void setSpecifiedTax(BigDecimal specifiedTax) {
        this.specifiedTax = specifiedTax;
    }
}
