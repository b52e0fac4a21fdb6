/*
 * Replacement for the other module (kd.imc.bdm): a relation of a source bill (sBillId) to the
 * bill made from it (tBillId); for lines, the source and target line, and the amount, tax, quantity
 * and price that passed.
 */
package kd.imc.bdm.common.dto;

public class BillRelationDTO {

    private Long sBillId;
    private Long tBillId;

    public BillRelationDTO(Long sBillId, Long tBillId) {
        this.sBillId = sBillId;
        this.tBillId = tBillId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    private String sbillno;
    private String sdetailid;
    private String tdetailid;
    private java.math.BigDecimal amount;
    private java.math.BigDecimal tax;
    private java.math.BigDecimal num;
    private java.math.BigDecimal price;

    public String getSbillno() { return sbillno; }
    public void setSbillno(String sbillno) { this.sbillno = sbillno; }
    public String getSdetailid() { return sdetailid; }
    public void setSdetailid(String sdetailid) { this.sdetailid = sdetailid; }
    public String getTdetailid() { return tdetailid; }
    public void setTdetailid(String tdetailid) { this.tdetailid = tdetailid; }
    public java.math.BigDecimal getAmount() { return amount; }
    public void setAmount(java.math.BigDecimal amount) { this.amount = amount; }
    public java.math.BigDecimal getTax() { return tax; }
    public void setTax(java.math.BigDecimal tax) { this.tax = tax; }
    public java.math.BigDecimal getNum() { return num; }
    public void setNum(java.math.BigDecimal num) { this.num = num; }
    public java.math.BigDecimal getPrice() { return price; }
    public void setPrice(java.math.BigDecimal price) { this.price = price; }
}
