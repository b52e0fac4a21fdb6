/*
 * Turns a match bill into red confirmation bills. It walks every original-bill item, groups the
 * matched blue-invoice rows that are not yet pushed by blue invoice id, and links any confirmation
 * bills already listed under the item's confirm rows. Each blue-invoice group becomes one new
 * confirmation bill built by createRedConfirm, and each of its rows gets a relation record
 * pointing at it. The match bill is saved after its push status is recomputed, and the relation
 * records are saved last, after the bills they reference.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;

/**
 * 匹配单发起红字：匹配到的蓝票明细按蓝票各生成一张红字确认单（销方录入），匹配到的已有确认单直接关联；
 * 匹配单与确认单的关联记在 sim_match_inv_relation（sbillid 匹配单、ssubdetailid 明细行、tbillid 确认单）
 */
public class MatchBillRedHelper {

    /**
     * @param redConfirms 生成或关联的确认单加到这里
     * @param operate 操作标识（未用）
     * @param view 发起的页面（自动开票时为空）
     */
    public void matchBillRed(DynamicObject matchBill, List<DynamicObject> redConfirms, String operate, Object view) {
        // Relations from both paths, linking existing bills and creating new ones, are gathered
        // here and saved in a single call at the end.
        List<DynamicObject> relations = new ArrayList<>(4);
        // The LinkedHashMap keeps blue invoices in the order they are first met, so new
        // confirmation bills are created and appended to redConfirms in item order. Each pair
        // holds {item, sub} because createRedConfirm takes goodscode from the item and everything
        // else from the blue row.
        Map<Object, List<DynamicObject[]>> blueRows = new LinkedHashMap<>(4);
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                // A row with pushstatus "1" already produced a confirmation bill in an earlier
                // run, so skipping it prevents a second bill for the same blue row. Rows written
                // by createOriInvoice carry "-1" and pass.
                if (!"1".equals(sub.getString("pushstatus"))) {
                    // Example: rows A and B with oriinvoiceid 100 and row C with 200 give two
                    // groups, and therefore two confirmation bills.
                    blueRows.computeIfAbsent(sub.get("oriinvoiceid"), k -> new ArrayList<>()).add(new DynamicObject[]{item, sub});
                }
            }
            for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(sub.get("redconfirmpk"), "sim_red_confirm_bill");
                // A loaded bill is linked only if no saved relation already joins this match bill
                // to it, so running this again does not link the same bill twice.
                if (redConfirm != null && !QueryServiceHelper.exists("sim_match_inv_relation",
                        new QFilter("sbillid", "=", matchBill.getPkValue()).and("tbillid", "=", redConfirm.getPkValue()).toArray())) {
                    relations.add(relation(matchBill, sub, redConfirm));
                    redConfirms.add(redConfirm);
                }
            }
        }
        for (List<DynamicObject[]> rows : blueRows.values()) {
            // One confirmation bill is created for each blue invoice, holding all of that
            // invoice's unpushed rows.
            DynamicObject redConfirm = createRedConfirm(matchBill, rows);
            // The bill is saved here, before the relations that point to it are built.
            ImcSaveServiceHelper.save(redConfirm);
            for (DynamicObject[] row : rows) {
                // The mark is set only in memory and is persisted by the match-bill save below. It
                // is what excludes the row at the pushstatus check in the next run.
                row[1].set("pushstatus", "1");
                relations.add(relation(matchBill, row[1], redConfirm));
            }
            redConfirms.add(redConfirm);
        }
        // Runs after the rows are marked and before the match bill is saved, so the recomputed
        // status is part of that save.
        NegativeBillMatchHelper.changePushStatus(matchBill);
        ImcSaveServiceHelper.save(matchBill);
        ImcSaveServiceHelper.save(relations);
    }

    /**
     * ssubdetailid holds the child row, either a blue-invoice row or a confirm row, that produced
     * the link.
     */
    private static DynamicObject relation(DynamicObject matchBill, DynamicObject sub, DynamicObject redConfirm) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
        relation.set("sbillid", matchBill.getPkValue());
        relation.set("ssubdetailid", sub.getPkValue());
        relation.set("tbillid", redConfirm.getPkValue());
        return relation;
    }

    /** 一张蓝票的红字确认单：购销方与原蓝票取蓝票的，明细为匹配到的蓝票明细的负数 */
    private static DynamicObject createRedConfirm(DynamicObject matchBill, List<DynamicObject[]> rows) {
        // All rows in a group share oriinvoiceid, so the first row stands for the whole group.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(rows.get(0)[1].get("oriinvoiceid"), "sim_vatinvoice");
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        redConfirm.set("orderno", UUID.next());
        redConfirm.set("org", matchBill.get("org"));
        redConfirm.set("applicant", "2");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("source", "4");
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("occupystatus", "1");
        String reason = matchBill.getString("redreason");
        // An empty red reason on the match bill falls back to the sales-return code.
        redConfirm.set("redreason", reason.isEmpty() ? RedConfirmBillRedReasonEnum.SALES_RETURN.getBillCode() : reason);
        for (String field : new String[]{"invoicetype", "salertaxno", "salername", "buyertaxno", "buyername", "buyeremail"}) {
            // If the blue invoice cannot be loaded, the header fields are taken from the match
            // bill instead.
            redConfirm.set(field, blue == null ? matchBill.get(field) : blue.get(field));
        }
        redConfirm.set("originalinvoicecode", rows.get(0)[1].getString("oriinvoicecode"));
        redConfirm.set("originalinvoiceno", rows.get(0)[1].getString("oriinvoiceno"));
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject[] row : rows) {
            DynamicObject item = redConfirm.getDynamicObjectCollection("items").addNew();
            item.set("goodsname", row[1].getString("oriitemgoodsname"));
            item.set("specification", row[1].getString("oriitemspecification"));
            item.set("unit", row[1].getString("oriitemunit"));
            // Quantity, amount and tax are negated, while unit price and tax rate stay positive.
            // Example: a blue row of 100 / 13 / 2 becomes -100 / -13 / -2.
            item.set("num", row[1].getBigDecimal("oriitemnum").negate());
            item.set("unitprice", row[1].getBigDecimal("oriitemunitprice"));
            item.set("amount", row[1].getBigDecimal("oriitemamount").negate());
            item.set("taxrate", row[1].getBigDecimal("oritaxrate"));
            item.set("tax", row[1].getBigDecimal("oriitemtax").negate());
            item.set("goodscode", row[0].getString("goodscode"));
            // The totals are read back from the new line, so they are already negative.
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        redConfirm.set("invoiceamount", amount);
        redConfirm.set("totaltax", tax);
        // Example: amount -100 plus tax -13 gives a total of -113.
        redConfirm.set("totalamount", amount.add(tax));
        return redConfirm;
    }
}
