/*
 * Carries one negative bill waiting to be matched to blue invoices. It holds the seller, buyer,
 * invoice-type and red-reason header values, the rules to match with, the candidate invoice ids
 * and the detail lines. Each detail line keeps its own match result. It is a plain mutable holder
 * with no checks: callers fill it through the setters and reach the lines through getItems.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 待匹配蓝票的负数单据（id 为匹配单或合并单的id）
 */
public class MinusBillDTO {

    private Long id;
    private String billno;
    private String salertaxno;
    private String buyertaxno;
    private String buyername;
    private String invoicetype;
    private String redreason;
    private String headExtJson;
    /**
     * The rules for this bill (amount or quantity basis, plus the header and line fields that must
     * agree). Null until set.
     */
    private MinusBillMatchConfig config;
    /**
     * Ids of the blue invoices considered for this bill. Unlike items, this set starts null.
     */
    private Set<Long> matchInvoiceIds;
    /**
     * Starts as an empty mutable list, so callers can add lines through getItems without a null
     * check. setItems replaces the list and accepts null.
     */
    private List<MinusBillItemDTO> items = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getBillno() { return billno; }
    public void setBillno(String billno) { this.billno = billno; }
    public String getSalertaxno() { return salertaxno; }
    public void setSalertaxno(String salertaxno) { this.salertaxno = salertaxno; }
    public String getBuyertaxno() { return buyertaxno; }
    public void setBuyertaxno(String buyertaxno) { this.buyertaxno = buyertaxno; }
    public String getBuyername() { return buyername; }
    public void setBuyername(String buyername) { this.buyername = buyername; }
    public String getInvoicetype() { return invoicetype; }
    public void setInvoicetype(String invoicetype) { this.invoicetype = invoicetype; }
    public String getRedreason() { return redreason; }
    public void setRedreason(String redreason) { this.redreason = redreason; }
    public String getHeadExtJson() { return headExtJson; }
    public void setHeadExtJson(String headExtJson) { this.headExtJson = headExtJson; }
    public MinusBillMatchConfig getConfig() { return config; }
    public void setConfig(MinusBillMatchConfig config) { this.config = config; }
    public Set<Long> getMatchInvoiceIds() { return matchInvoiceIds; }
    public void setMatchInvoiceIds(Set<Long> matchInvoiceIds) { this.matchInvoiceIds = matchInvoiceIds; }
    public List<MinusBillItemDTO> getItems() { return items; }
    public void setItems(List<MinusBillItemDTO> items) { this.items = items; }

    /**
     * Returns the same value as getId, because the id field already holds the match or merge bill
     * id.
     */
    public Long getMergebillId() { return id; }
}
