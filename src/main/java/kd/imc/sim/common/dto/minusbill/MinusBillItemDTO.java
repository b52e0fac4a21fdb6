/*
 * Holds one detail line of a negative bill: the goods identity fields, tax rate, quantity, prices,
 * amount, tax and the line's match state. MinusBillDTO keeps these lines in its items list, and
 * each line keeps the invoices matched to it in invoiceList. Nothing here is checked or computed;
 * every value comes from the caller.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 负数单据的一行明细（id 为匹配单或合并单的明细id）与其匹配结果
 */
public class MinusBillItemDTO {

    private Long id;
    private String goodsname;
    private String spbm;
    private String goodscode;
    private String specification;
    private String unit;
    /**
     * The tax rate is text rather than a number, so callers must parse it before doing any
     * arithmetic with it.
     */
    private String taxRate;
    /**
     * Quantity, prices, amount and tax are BigDecimal, so sums and differences keep exact decimal
     * digits. All of them start null.
     */
    private BigDecimal num;
    private BigDecimal unitprice;
    private BigDecimal taxUnitPrice;
    private BigDecimal amount;
    private BigDecimal tax;
    private String itemExtJson;
    /**
     * matchStatus and matchAmountOrNum start null. This class does not tie them to each other or
     * to invoiceList, so the caller must keep them consistent.
     */
    private String matchStatus;
    private BigDecimal matchAmountOrNum;
    /**
     * Starts empty and mutable, so matched invoices can be appended through getInvoiceList.
     * setInvoiceList swaps in another list, which may be null.
     */
    private List<MatchInvoiceDTO> invoiceList = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getGoodsname() { return goodsname; }
    public void setGoodsname(String goodsname) { this.goodsname = goodsname; }
    public String getSpbm() { return spbm; }
    public void setSpbm(String spbm) { this.spbm = spbm; }
    public String getGoodscode() { return goodscode; }
    public void setGoodscode(String goodscode) { this.goodscode = goodscode; }
    public String getSpecification() { return specification; }
    public void setSpecification(String specification) { this.specification = specification; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public BigDecimal getNum() { return num; }
    public void setNum(BigDecimal num) { this.num = num; }
    public BigDecimal getUnitprice() { return unitprice; }
    public void setUnitprice(BigDecimal unitprice) { this.unitprice = unitprice; }
    public BigDecimal getTaxUnitPrice() { return taxUnitPrice; }
    public void setTaxUnitPrice(BigDecimal taxUnitPrice) { this.taxUnitPrice = taxUnitPrice; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getTax() { return tax; }
    public void setTax(BigDecimal tax) { this.tax = tax; }
    public String getItemExtJson() { return itemExtJson; }
    public void setItemExtJson(String itemExtJson) { this.itemExtJson = itemExtJson; }
    public String getMatchStatus() { return matchStatus; }
    public void setMatchStatus(String matchStatus) { this.matchStatus = matchStatus; }
    public BigDecimal getMatchAmountOrNum() { return matchAmountOrNum; }
    public void setMatchAmountOrNum(BigDecimal matchAmountOrNum) { this.matchAmountOrNum = matchAmountOrNum; }
    public List<MatchInvoiceDTO> getInvoiceList() { return invoiceList; }
    public void setInvoiceList(List<MatchInvoiceDTO> invoiceList) { this.invoiceList = invoiceList; }

    /**
     * Same value as getId, because the id field already holds the match or merge line id.
     */
    public Long getMatchOrMergeItemId() { return id; }
}
