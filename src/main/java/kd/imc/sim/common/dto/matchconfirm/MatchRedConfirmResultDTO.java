/*
 * One red confirmation line matched to a negative bill line. It pairs the keys of the confirmation
 * bill and its line with the original blue invoice line's figures and text. The boxed ids and
 * sequence stay null until set. The amounts, tax, quantity and prices are BigDecimal, but the tax
 * rate is text.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.math.BigDecimal;

/**
 * 负数明细匹配到的一行红字确认单明细（newMatchInfo：本次新匹配的）
 */
public class MatchRedConfirmResultDTO {

    /**
     * Defaults to false, so only results explicitly marked as new are treated as new.
     */
    private boolean newMatchInfo;
    private String infocode;
    /**
     * Primary keys of the confirmation bill and of its line. Both are boxed, so null means the key
     * is not yet set.
     */
    private Long redConfirmPk;
    private Long redConfirmItemPk;
    /**
     * Code and number of the blue invoice that the confirmation bill names. Both are text and both
     * are unchecked.
     */
    private String blueInvoiceCode;
    private String blueInvoiceNo;
    /**
     * An Integer, so compare with equals. Using == on values outside the small cached range
     * compares references, and 200 == 200 can then be false.
     */
    private Integer confirmOriItemSeq;
    /**
     * Compare these with compareTo rather than equals, because 10.0 and 10.00 differ under equals.
     */
    private BigDecimal oriItemAmount;
    private BigDecimal oriItemTax;
    /**
     * Text, unlike the BigDecimal figures around it. Arithmetic first needs new
     * BigDecimal(oriTaxRate), which throws on empty or non-numeric text.
     */
    private String oriTaxRate;
    /**
     * The quantity, unit price and tax-inclusive unit price are stored independently. Nothing here
     * derives one from another or checks that they agree.
     */
    private BigDecimal oriItemNum;
    private BigDecimal oriItemUnitprice;
    private BigDecimal oriItemTaxUnitprice;
    /**
     * Descriptive text of the original line, meaning the goods name, specification and unit,
     * stored as given.
     */
    private String oriitemGoodsName;
    private String oriItemSpecification;
    private String oriItemUnit;

    public boolean isNewMatchInfo() { return newMatchInfo; }
    public void setNewMatchInfo(boolean newMatchInfo) { this.newMatchInfo = newMatchInfo; }
    public String getInfocode() { return infocode; }
    public void setInfocode(String infocode) { this.infocode = infocode; }
    public Long getRedConfirmPk() { return redConfirmPk; }
    public void setRedConfirmPk(Long redConfirmPk) { this.redConfirmPk = redConfirmPk; }
    public Long getRedConfirmItemPk() { return redConfirmItemPk; }
    public void setRedConfirmItemPk(Long redConfirmItemPk) { this.redConfirmItemPk = redConfirmItemPk; }
    public String getBlueInvoiceCode() { return blueInvoiceCode; }
    public void setBlueInvoiceCode(String blueInvoiceCode) { this.blueInvoiceCode = blueInvoiceCode; }
    public String getBlueInvoiceNo() { return blueInvoiceNo; }
    public void setBlueInvoiceNo(String blueInvoiceNo) { this.blueInvoiceNo = blueInvoiceNo; }
    public Integer getConfirmOriItemSeq() { return confirmOriItemSeq; }
    public void setConfirmOriItemSeq(Integer confirmOriItemSeq) { this.confirmOriItemSeq = confirmOriItemSeq; }
    public BigDecimal getOriItemAmount() { return oriItemAmount; }
    public void setOriItemAmount(BigDecimal oriItemAmount) { this.oriItemAmount = oriItemAmount; }
    public BigDecimal getOriItemTax() { return oriItemTax; }
    public void setOriItemTax(BigDecimal oriItemTax) { this.oriItemTax = oriItemTax; }
    public String getOriTaxRate() { return oriTaxRate; }
    public void setOriTaxRate(String oriTaxRate) { this.oriTaxRate = oriTaxRate; }
    public BigDecimal getOriItemNum() { return oriItemNum; }
    public void setOriItemNum(BigDecimal oriItemNum) { this.oriItemNum = oriItemNum; }
    public BigDecimal getOriItemUnitprice() { return oriItemUnitprice; }
    public void setOriItemUnitprice(BigDecimal oriItemUnitprice) { this.oriItemUnitprice = oriItemUnitprice; }
    public BigDecimal getOriItemTaxUnitprice() { return oriItemTaxUnitprice; }
    public void setOriItemTaxUnitprice(BigDecimal oriItemTaxUnitprice) { this.oriItemTaxUnitprice = oriItemTaxUnitprice; }
    public String getOriitemGoodsName() { return oriitemGoodsName; }
    public void setOriitemGoodsName(String oriitemGoodsName) { this.oriitemGoodsName = oriitemGoodsName; }
    public String getOriItemSpecification() { return oriItemSpecification; }
    public void setOriItemSpecification(String oriItemSpecification) { this.oriItemSpecification = oriItemSpecification; }
    public String getOriItemUnit() { return oriItemUnit; }
    public void setOriItemUnit(String oriItemUnit) { this.oriItemUnit = oriItemUnit; }
}
