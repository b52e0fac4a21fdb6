/*
 * Replacement for the other module (kd.imc.bdm): a relation of a source bill (line) to a target bill
 * (line) with the amount, tax, quantity and price that passed.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

public class BillRelationDTO {

    private Long sbillid;
    private String sbillno;
    private String sdetailid;
    private Long tbillid;
    private String tdetailid;
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal num;
    private BigDecimal price;

    public Long getSbillid() { return sbillid; }
    public void setSbillid(Long sbillid) { this.sbillid = sbillid; }
    public String getSbillno() { return sbillno; }
    public void setSbillno(String sbillno) { this.sbillno = sbillno; }
    public String getSdetailid() { return sdetailid; }
    public void setSdetailid(String sdetailid) { this.sdetailid = sdetailid; }
    public Long getTbillid() { return tbillid; }
    public void setTbillid(Long tbillid) { this.tbillid = tbillid; }
    public String getTdetailid() { return tdetailid; }
    public void setTdetailid(String tdetailid) { this.tdetailid = tdetailid; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getTax() { return tax; }
    public void setTax(BigDecimal tax) { this.tax = tax; }
    public BigDecimal getNum() { return num; }
    public void setNum(BigDecimal num) { this.num = num; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
}
