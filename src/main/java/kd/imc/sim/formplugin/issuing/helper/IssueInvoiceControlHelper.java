/*
 * Finds back-filled invoice records for source bills, and turns source bills into saved pending
 * invoices. findRelateInvoice starts from the non-cancelled records of the given bills, then
 * widens to every non-cancelled record that shares one of their serial numbers. issueInvoice
 * groups the bills and copies head fields from the first bill of each group. It gathers or merges
 * the item lines as JSON and hands them to ViewBuildInvoiceHelper.fillItems, which rebuilds the
 * item rows and totals. Each invoice is then saved with its bill relations, and queue submission
 * happens once, after every group is saved.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 开票控制
 */
public class IssueInvoiceControlHelper {

    /**
     * 单据的回填发票记录（sim_bill_add_invoice，未取消的），以及同批次（serialno）回填的其他单据的记录
     */
    public static DynamicObject[] findRelateInvoice(List<Long> billIds) {
        String fields = "id,originalbillid,billdetailid,serialno,invoiceno,iscancel";
        QFilter notCancel = new QFilter("iscancel", "!=", "1");
        DynamicObject[] own = BusinessDataServiceHelper.load("sim_bill_add_invoice", fields,
                new QFilter("originalbillid", "in", billIds.toArray()).and(notCancel).toArray());
        // Empty serial numbers are dropped and duplicates removed; the second query runs only if
        // at least one serial number remains.
        Object[] serialNos = Arrays.stream(own).map(o -> o.getString("serialno")).filter(s -> !s.isEmpty()).distinct().toArray();
        if (serialNos.length == 0) {
            // With no serial number to widen by, the bills' own records are the result.
            return own;
        }
        // The result contains the bills' own records again, since they carry these serial numbers
        // too, plus the records of other bills in the same batches.
        return BusinessDataServiceHelper.load("sim_bill_add_invoice", fields,
                new QFilter("serialno", "in", serialNos).and(new QFilter("iscancel", "!=", "1")).toArray());
    }

    /** 单据带到发票上的单据头字段 */
    private static final String[] BILL_HEAD_FIELDS = {"orgid", "invoicetype", "iselepaper", "specialtype", "hsbz", "buyername",
        "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "salername", "salertaxno", "saleraddr", "salerbank",
        "drawer", "payee", "reviewer", "infocode", "blueinvoicecode", "blueinvoiceno"};

    /**
     * 单据开票：生成待开发票并保存，连同单据与发票的关联（sim_bill_inv_relation）。合并单据时所有单据合为一张发票，否则一张单据一张；
     * 合并明细时商品名称、规格型号、单位、税率与单价都相同的明细合为一行。autoInvoice 为 1 时提交开票队列开具，否则留作待开发票。
     *
     * @param interfaceCode 开票来源接口（发票的 billsource）
     * @return 生成的发票
     */
    public static DynamicObject[] issueInvoice(DynamicObject[] bills, String jqbh, String terminalNo, String interfaceCode,
                                               int autoInvoice, boolean mergeBill, boolean mergeBillDetail) {
        List<List<DynamicObject>> groups = new ArrayList<>();
        if (mergeBill) {
            // One group holding every bill yields a single invoice; otherwise each bill forms its
            // own group.
            groups.add(Arrays.asList(bills));
        } else {
            Arrays.stream(bills).forEach(bill -> groups.add(Collections.singletonList(bill)));
        }
        List<DynamicObject> invoices = new ArrayList<>();
        for (List<DynamicObject> group : groups) {
            // Head fields come only from the first bill in the group, so differing head values on
            // later bills are not carried over.
            DynamicObject first = group.get(0);
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            for (String field : BILL_HEAD_FIELDS) {
                invoice.set(field, first.get(field));
            }
            invoice.set("orderno", UUID.next());
            // The bill numbers of the group are joined with commas, e.g. B1,B2.
            invoice.set("billno", group.stream().map(b -> b.getString("billno")).collect(Collectors.joining(",")));
            invoice.set("issuetype", "-1".equals(first.getString("billproperties")) ? "1" : "0");
            invoice.set("jqbh", jqbh);
            invoice.set("terminalno", terminalNo);
            invoice.set("billsource", interfaceCode);
            invoice.set("issuestatus", IssueStatusEnum.none.getCode());
            invoice.set("billdate", new Date());
            JSONArray items = new JSONArray();
            Map<String, JSONObject> merged = new LinkedHashMap<>();
            for (DynamicObject bill : group) {
                for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                    JSONObject line = new JSONObject(true);
                    for (String field : ViewBuildInvoiceHelper.ITEM_FIELDS) {
                        line.put(field, item.get(field));
                    }
                    // Trailing zeros are stripped so that rates of 0.130 and 0.13 give the same
                    // key, e.g. "pen|A4|box|0.13|2.5".
                    String key = String.join("|", item.getString("goodsname"), item.getString("specification"), item.getString("unit"),
                            item.getBigDecimal("taxrate").stripTrailingZeros().toPlainString(),
                            item.getBigDecimal("unitprice").stripTrailingZeros().toPlainString());
                    JSONObject same = mergeBillDetail ? merged.get(key) : null;
                    if (same == null) {
                        // Without detail merging, the current map size is appended to the key, so
                        // every key is unique and each line stays its own row.
                        merged.put(mergeBillDetail ? key : key + "|" + merged.size(), line);
                        items.add(line);
                    } else {
                        // Only quantity, amount and tax are summed into the first matching line. A
                        // null on the first line takes the new value, and a null on the new line
                        // counts as zero; e.g. num 2 and 3 give 5.
                        for (String field : new String[]{"num", "amount", "tax"}) {
                            same.put(field, same.getBigDecimal(field) == null ? line.getBigDecimal(field)
                                    : same.getBigDecimal(field).add(line.getBigDecimal(field) == null ? BigDecimal.ZERO : line.getBigDecimal(field)));
                        }
                    }
                }
            }
            // fillItems replaces the items and computes the head totals from the merged lines, so
            // it must run before the save.
            ViewBuildInvoiceHelper.fillItems(invoice, items.toJSONString());
            ImcSaveServiceHelper.save(invoice);
            // Relations are written after the invoice save so that the invoice primary key is
            // available.
            for (DynamicObject bill : group) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillid", bill.getPkValue());
                relation.set("tbillid", invoice.getPkValue());
                relation.set("isdelete", "N");
                ImcSaveServiceHelper.save(relation);
            }
            invoices.add(invoice);
        }
        // Only the value 1 submits to the queue; the invoices are returned either way.
        if (autoInvoice == 1) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        }
        return invoices.toArray(new DynamicObject[0]);
    }
}
