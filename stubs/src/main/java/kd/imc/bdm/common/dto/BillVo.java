/*
 * Replacement for the other module (kd.imc.bdm): an original bill's head as a bean.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

public class BillVo {

    private String billNo;
    private String billProperties;
    private String invoiceType;
    private String blueInvoiceCode;
    private String blueInvoiceNo;
    private String buyerTaxNo;
    private String salerTaxNo;
    private BigDecimal totalAmount;

    public String getBillNo() {
        return billNo;
    }

    public String getBillProperties() {
        return billProperties;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getBlueInvoiceCode() {
        return blueInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return blueInvoiceNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount == null ? BigDecimal.ZERO : totalAmount;
    }
}
