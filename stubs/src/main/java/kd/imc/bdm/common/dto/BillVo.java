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

    private String buyerName;
    private String sellerName;
    private int buyerProperty;
    private Long orgId;
    private String buyerTaxpayerId;
    private String buyerAddressAndTel;
    private String buyerBankAndAccount;
    private String taxationStyle;
    private BigDecimal deduction;
    private java.util.List<BillDetailVo> billDetail = new java.util.ArrayList<>();
    private boolean normalRowCheck;

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    public String getTaxationStyle() {
        return taxationStyle;
    }

    public void setTaxationStyle(String taxationStyle) {
        this.taxationStyle = taxationStyle;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public java.util.List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    public void setBillDetail(java.util.List<BillDetailVo> billDetail) {
        this.billDetail = billDetail;
    }

    public boolean isNormalRowCheck() {
        return normalRowCheck;
    }

    public void setNormalRowCheck(boolean normalRowCheck) {
        this.normalRowCheck = normalRowCheck;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
