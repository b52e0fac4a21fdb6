/*
 * Replacement for the other module (kd.imc.bdm): a matched line of an asynchronous bill match.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;

/** A line of the bill and what it matched. */
public class BillMatchDetailVo {

    private String detailId;
    private String matchResult;
    private String matchAmount;
    private String matchTaxAmount;
    private String matchTotalAmount;
    private List<BillMatchInvoiceDetailVo> invoiceDetail;

    public String getDetailId() { return detailId; }
    public void setDetailId(String detailId) { this.detailId = detailId; }
    public String getMatchResult() { return matchResult; }
    public void setMatchResult(String matchResult) { this.matchResult = matchResult; }
    public String getMatchAmount() { return matchAmount; }
    public void setMatchAmount(String matchAmount) { this.matchAmount = matchAmount; }
    public String getMatchTaxAmount() { return matchTaxAmount; }
    public void setMatchTaxAmount(String matchTaxAmount) { this.matchTaxAmount = matchTaxAmount; }
    public String getMatchTotalAmount() { return matchTotalAmount; }
    public void setMatchTotalAmount(String matchTotalAmount) { this.matchTotalAmount = matchTotalAmount; }
    public List<BillMatchInvoiceDetailVo> getInvoiceDetail() { return invoiceDetail; }
    public void setInvoiceDetail(List<BillMatchInvoiceDetailVo> invoiceDetail) { this.invoiceDetail = invoiceDetail; }
}
