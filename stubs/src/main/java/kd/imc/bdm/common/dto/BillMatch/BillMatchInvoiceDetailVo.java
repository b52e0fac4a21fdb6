/*
 * Replacement for the other module (kd.imc.bdm): a blue invoice line of an asynchronous bill match.
 */
package kd.imc.bdm.common.dto.BillMatch;

/** A blue invoice line that a bill line matched. */
public class BillMatchInvoiceDetailVo {

    private String invoiceCode;
    private String invoiceNo;
    private String invoiceDate;
    private String invoiceType;
    private String originalSeq;
    private String seq;
    private String redQuantity;
    private String redPrice;
    private String price;
    private String matchAmount;
    private String matchTaxAmount;
    private String matchTotalAmount;
    private String remainAmount;
    private String remainQuantity;
    private String remainTaxAmount;

    public String getInvoiceCode() { return invoiceCode; }
    public void setInvoiceCode(String invoiceCode) { this.invoiceCode = invoiceCode; }
    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    public String getInvoiceDate() { return invoiceDate; }
    public void setInvoiceDate(String invoiceDate) { this.invoiceDate = invoiceDate; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getOriginalSeq() { return originalSeq; }
    public void setOriginalSeq(String originalSeq) { this.originalSeq = originalSeq; }
    public String getSeq() { return seq; }
    public void setSeq(String seq) { this.seq = seq; }
    public String getRedQuantity() { return redQuantity; }
    public void setRedQuantity(String redQuantity) { this.redQuantity = redQuantity; }
    public String getRedPrice() { return redPrice; }
    public void setRedPrice(String redPrice) { this.redPrice = redPrice; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getMatchAmount() { return matchAmount; }
    public void setMatchAmount(String matchAmount) { this.matchAmount = matchAmount; }
    public String getMatchTaxAmount() { return matchTaxAmount; }
    public void setMatchTaxAmount(String matchTaxAmount) { this.matchTaxAmount = matchTaxAmount; }
    public String getMatchTotalAmount() { return matchTotalAmount; }
    public void setMatchTotalAmount(String matchTotalAmount) { this.matchTotalAmount = matchTotalAmount; }
    public String getRemainAmount() { return remainAmount; }
    public void setRemainAmount(String remainAmount) { this.remainAmount = remainAmount; }
    public String getRemainQuantity() { return remainQuantity; }
    public void setRemainQuantity(String remainQuantity) { this.remainQuantity = remainQuantity; }
    public String getRemainTaxAmount() { return remainTaxAmount; }
    public void setRemainTaxAmount(String remainTaxAmount) { this.remainTaxAmount = remainTaxAmount; }
}
