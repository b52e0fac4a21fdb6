/*
 * One blue invoice line matched to a negative line. It carries the invoice and line keys, the
 * descriptive text, and the amount, tax, quantity and prices being reversed. The boxed ids and
 * figures stay null until set.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数明细匹配到的一行蓝票明细及本次冲红的金额、税额、数量（正数）
 */
public class MatchInvoiceDTO {

    /**
     * The invoice primary key is boxed. Code and number are text and are not checked against it.
     */
    private Long invoiceid;
    private String invoicecode;
    private String invoiceno;
    /**
     * The line key and its sequence on the invoice are both boxed, so null means unset rather than
     * 0.
     */
    private Long itemid;
    private Integer itemseq;
    private String itemGoodsname;
    private String itemSpecification;
    private String itemUnit;
    /**
     * Held as positive values. negate() turns 100.00 into -100.00 and keeps the scale whenever a
     * signed value is needed.
     */
    private BigDecimal itemAmount;
    private BigDecimal itemTax;
    /**
     * Nothing checks that itemNum times itemUnitprice equals itemAmount. For example, 3 × 33.33
     * gives 99.99, not 100.00.
     */
    private BigDecimal itemNum;
    private BigDecimal itemUnitprice;
    /**
     * The tax-inclusive unit price is separate from itemUnitprice. BigDecimal equality depends on
     * scale, so compare prices with compareTo.
     */
    private BigDecimal itemTaxUnitprice;

    public Long getInvoiceid() { return invoiceid; }
    public void setInvoiceid(Long invoiceid) { this.invoiceid = invoiceid; }
    public String getInvoicecode() { return invoicecode; }
    public void setInvoicecode(String invoicecode) { this.invoicecode = invoicecode; }
    public String getInvoiceno() { return invoiceno; }
    public void setInvoiceno(String invoiceno) { this.invoiceno = invoiceno; }
    public Long getItemid() { return itemid; }
    public void setItemid(Long itemid) { this.itemid = itemid; }
    public Integer getItemseq() { return itemseq; }
    public void setItemseq(Integer itemseq) { this.itemseq = itemseq; }
    public String getItemGoodsname() { return itemGoodsname; }
    public void setItemGoodsname(String itemGoodsname) { this.itemGoodsname = itemGoodsname; }
    public String getItemSpecification() { return itemSpecification; }
    public void setItemSpecification(String itemSpecification) { this.itemSpecification = itemSpecification; }
    public String getItemUnit() { return itemUnit; }
    public void setItemUnit(String itemUnit) { this.itemUnit = itemUnit; }
    public BigDecimal getItemAmount() { return itemAmount; }
    public void setItemAmount(BigDecimal itemAmount) { this.itemAmount = itemAmount; }
    public BigDecimal getItemTax() { return itemTax; }
    public void setItemTax(BigDecimal itemTax) { this.itemTax = itemTax; }
    public BigDecimal getItemNum() { return itemNum; }
    public void setItemNum(BigDecimal itemNum) { this.itemNum = itemNum; }
    public BigDecimal getItemUnitprice() { return itemUnitprice; }
    public void setItemUnitprice(BigDecimal itemUnitprice) { this.itemUnitprice = itemUnitprice; }
    public BigDecimal getItemTaxUnitprice() { return itemTaxUnitprice; }
    public void setItemTaxUnitprice(BigDecimal itemTaxUnitprice) { this.itemTaxUnitprice = itemTaxUnitprice; }
}
