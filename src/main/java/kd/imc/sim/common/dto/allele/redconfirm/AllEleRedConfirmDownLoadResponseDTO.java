/*
 * Holds one downloaded red confirmation bill: header fields plus a list of lines in the nested
 * Item class. The amount and tax totals are BigDecimal, while status, identity and dates stay as
 * strings. items has no initializer, so it is null until setItems runs. getItems returns the
 * stored list itself, so changes made through it reach this object.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.List;

/**
 * 下载的红字确认单：表头（编号、uuid、录入方身份、购销方、原蓝票、红冲金额税额、确认状态、录入日期、红字发票号码）与明细行
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    /**
     * The bill number and the bureau uuid are two separate identifiers. The item download request
     * accepts either one as its key.
     */
    private String redConfirmBillNo;
    private String govRedConfirmBillUuid;
    /**
     * The entering side is kept as text, so compare it with equals.
     */
    private String enterIdentity;
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    private String buyerName;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    /**
     * The totals are BigDecimal. Compare them with compareTo, because equals also compares scale
     * and treats 1.0 and 1.00 as different.
     */
    private BigDecimal totalAmount;
    private BigDecimal totalTax;
    /**
     * Status text as received. No allowed values are checked here.
     */
    private String confirmStatus;
    /**
     * The entry date is held as text, so sorting it or checking a range needs parsing first.
     */
    private String applyDate;
    /**
     * Null until set. Nothing here ties it to confirmStatus.
     */
    private String redInvoiceNo;
    /**
     * No initializer, so it stays null until setItems runs. Check for null before iterating.
     */
    private List<Item> items;

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public String getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(String confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getRedInvoiceNo() {
        return redInvoiceNo;
    }

    public void setRedInvoiceNo(String redInvoiceNo) {
        this.redInvoiceNo = redInvoiceNo;
    }

    /**
     * Returns the stored reference, not a copy.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here too.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    /** 明细行 */
    public static class Item {

        /**
         * Each line keeps its own amount, rate and tax. Nothing checks that, for example, an
         * amount of 100.00 at a rate of 0.13 carries a tax of 13.00.
         */
        private String goodsName;
        private BigDecimal num;
        private BigDecimal unitPrice;
        private BigDecimal amount;
        private BigDecimal taxRate;
        private BigDecimal tax;

        public String getGoodsName() {
            return goodsName;
        }

        public void setGoodsName(String goodsName) {
            this.goodsName = goodsName;
        }

        public BigDecimal getNum() {
            return num;
        }

        public void setNum(BigDecimal num) {
            this.num = num;
        }

        public BigDecimal getUnitPrice() {
            return unitPrice;
        }

        public void setUnitPrice(BigDecimal unitPrice) {
            this.unitPrice = unitPrice;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getTaxRate() {
            return taxRate;
        }

        public void setTaxRate(BigDecimal taxRate) {
            this.taxRate = taxRate;
        }

        public BigDecimal getTax() {
            return tax;
        }

        public void setTax(BigDecimal tax) {
            this.tax = tax;
        }
    }
}
