/*
 * Request body for issue-type calls, also reused when entering red confirmation bills. Only
 * request_path, account and salerTaxNo are private with accessors. The other header fields and the
 * nested line items are public and are read and written directly.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 税务服务平台开具类请求（红字确认单录入也用它）：表头、原蓝票与明细
 */
public class AllEleIssueRequestDTO {

    private String request_path;
    private String account;
    private String salerTaxNo;
    public String salerName;
    public String buyerTaxNo;
    public String buyerName;
    /** 录入方身份：0 销方，1 购方 */
    public String enterIdentity;
    public String originalInvoiceCode;
    public String originalInvoiceNo;
    public String redReason;
    /**
     * The header totals are independent of the items, and nothing here sums the lines into them or
     * checks that they agree.
     */
    public BigDecimal invoiceAmount;
    public BigDecimal totalTax;
    public BigDecimal totalAmount;
    /**
     * Starts as an empty mutable list, so callers can add lines at once. It becomes null only if
     * something assigns null to it.
     */
    public List<Item> items = new ArrayList<>();

    /** 明细行 */
    public static class Item {
        /**
         * Each line holds quantity, unit price, amount, rate and tax as separate values. Nothing
         * checks that amount equals num times unitPrice or that tax equals amount times taxRate.
         */
        public String goodsName;
        public String goodsCode;
        public BigDecimal num;
        public BigDecimal unitPrice;
        public BigDecimal amount;
        public BigDecimal taxRate;
        public BigDecimal tax;
    }

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }
}
