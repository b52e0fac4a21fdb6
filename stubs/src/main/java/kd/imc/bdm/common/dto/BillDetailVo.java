/*
 * Replacement for the other module (kd.imc.bdm): a line of a bill pushed to the original bills.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * A line of a bill pushed to the original bills, as a bean.
 */
public class BillDetailVo {

    private String goodsName;
    private String goodsCode;
    private String goodsId;
    private String taxCodeId;
    private String revenueCode;
    private String revenueName;
    private String specification;
    private String units;
    private String quantity;
    private String price;
    private String includeTaxPrice;
    private String oriNum;
    private String oriUnitPrice;
    private String taxRate;
    private String privilegeContent;
    private int privilegeFlag;
    private int lineProperty;
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal includeTaxAmount;
    private BigDecimal deduction;
    private BigDecimal discountAmount;
    private BigDecimal discountTaxAmount;
    private String discountRate;
    private String remainQuantity;
    private BigDecimal remainAmount;
    private BigDecimal remainTaxAmount;

    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getGoodsCode() { return goodsCode; }
    public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
    public String getGoodsId() { return goodsId; }
    public void setGoodsId(String goodsId) { this.goodsId = goodsId; }
    public String getTaxCodeId() { return taxCodeId; }
    public void setTaxCodeId(String taxCodeId) { this.taxCodeId = taxCodeId; }
    public String getRevenueCode() { return revenueCode; }
    public void setRevenueCode(String revenueCode) { this.revenueCode = revenueCode; }
    public String getRevenueName() { return revenueName; }
    public void setRevenueName(String revenueName) { this.revenueName = revenueName; }
    public String getSpecification() { return specification; }
    public void setSpecification(String specification) { this.specification = specification; }
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getIncludeTaxPrice() { return includeTaxPrice; }
    public void setIncludeTaxPrice(String includeTaxPrice) { this.includeTaxPrice = includeTaxPrice; }
    public String getOriNum() { return oriNum; }
    public void setOriNum(String oriNum) { this.oriNum = oriNum; }
    public String getOriUnitPrice() { return oriUnitPrice; }
    public void setOriUnitPrice(String oriUnitPrice) { this.oriUnitPrice = oriUnitPrice; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public String getPrivilegeContent() { return privilegeContent; }
    public void setPrivilegeContent(String privilegeContent) { this.privilegeContent = privilegeContent; }
    public int getPrivilegeFlag() { return privilegeFlag; }
    public void setPrivilegeFlag(int privilegeFlag) { this.privilegeFlag = privilegeFlag; }
    public int getLineProperty() { return lineProperty; }
    public void setLineProperty(int lineProperty) { this.lineProperty = lineProperty; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public BigDecimal getDeduction() { return deduction; }
    public void setDeduction(BigDecimal deduction) { this.deduction = deduction; }
    public BigDecimal getDiscountAmount() { return discountAmount; }
    public void setDiscountAmount(BigDecimal discountAmount) { this.discountAmount = discountAmount; }
    public BigDecimal getDiscountTaxAmount() { return discountTaxAmount; }
    public void setDiscountTaxAmount(BigDecimal discountTaxAmount) { this.discountTaxAmount = discountTaxAmount; }
    public String getDiscountRate() { return discountRate; }
    public void setDiscountRate(String discountRate) { this.discountRate = discountRate; }
    public String getRemainQuantity() { return remainQuantity; }
    public void setRemainQuantity(String remainQuantity) { this.remainQuantity = remainQuantity; }
    public BigDecimal getRemainAmount() { return remainAmount; }
    public void setRemainAmount(BigDecimal remainAmount) { this.remainAmount = remainAmount; }
    public BigDecimal getRemainTaxAmount() { return remainTaxAmount; }
    public void setRemainTaxAmount(BigDecimal remainTaxAmount) { this.remainTaxAmount = remainTaxAmount; }
}
