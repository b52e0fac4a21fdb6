/*
 * Carries one invoice's id, code, number and amounts for fill-in. The three amounts start at zero,
 * so sums over many invoices need no null check unless a setter is given null.
 */
package kd.imc.sim.common.dto;

import java.math.BigDecimal;

/**
 * 回填的一张发票：代码、号码与金额
 */
public class FillInInvoiceDTO {

    /**
     * A boxed Long, so it stays null until it is set.
     */
    private Long invoiceId;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Net amount, tax and total all start at BigDecimal.ZERO. Nothing here checks that net plus
     * tax equals total.
     */
    private BigDecimal invoiceAmount = BigDecimal.ZERO;
    private BigDecimal totalTax = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
