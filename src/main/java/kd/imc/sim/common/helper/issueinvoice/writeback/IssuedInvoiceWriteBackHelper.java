/*
 * Writes invoice results back onto original bills (sim_original_bill). For fill-in,
 * fillInInvoiceWriteBack2OriginalBill adjusts the bill and item invoiced and remaining figures
 * from the response's relations, and subtracts them on cancel. getInvoiceNoRelationMap merges
 * those relations per invoice key and bill, and saveRelation stores the merged map as
 * sim_fillin_relation rows. writeBackIssuedInvoice handles an invoice issued by the system: it
 * finds the bills linked in sim_bill_inv_relation, updates and saves them, then marks the invoice
 * as written back. The methods that only modify bills leave saving to the caller.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.dto.ArBillRelationExtensionDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.dto.FillInInvoiceResponseDTO;

/**
 * 已开（回填）发票回写开票申请单
 */
public class IssuedInvoiceWriteBackHelper {

    /**
     * 回填（取消时减去）分摊到各单据的发票金额：单据的已开金额、税额、价税合计与剩余金额、税额，按明细回填时还有明细的
     * 已开金额、税额、价税合计与剩余金额、税额。单据只改不存；回填时该批次的回填记录标为已回写。
     */
    public static void fillInInvoiceWriteBack2OriginalBill(DynamicObject[] bills, FillInInvoiceResponseDTO response, String fillInBatchNo,
                                                           boolean isCancel) {
        // Bills are indexed by id so each relation finds its bill; relations for bills that were
        // not passed in are skipped.
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
        }
        for (List<ArBillRelationExtensionDTO> relations : response.getRelationMap().values()) {
            for (ArBillRelationExtensionDTO relation : relations) {
                DynamicObject bill = billMap.get(relation.getBillId());
                if (bill == null) {
                    continue;
                }
                // Cancel negates each figure so the same additions undo an earlier fill-in; a
                // missing figure counts as zero.
                BigDecimal amount = signed(relation.getAmount(), isCancel);
                BigDecimal tax = signed(relation.getTax(), isCancel);
                BigDecimal total = signed(relation.getTotalAmount(), isCancel);
                add(bill, "invoicedamount", amount);
                add(bill, "invoicedtax", tax);
                add(bill, "invoicedtotalamount", total);
                // Remaining amount and tax are recomputed from the header totals after each
                // relation, so several relations on one bill add up correctly.
                bill.set("surplusamount", bill.getBigDecimal("invoiceamount").subtract(bill.getBigDecimal("invoicedamount")));
                bill.set("surplustax", bill.getBigDecimal("totaltax").subtract(bill.getBigDecimal("invoicedtax")));
                // A relation without a detail id (null or 0) changes only the header.
                if (relation.getBillDetailId() == null || relation.getBillDetailId() == 0L) {
                    continue;
                }
                // Items are matched by id; the relation's detail id is unboxed and compared as a
                // long.
                for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                    if (relation.getBillDetailId() == item.getLong("id")) {
                        add(item, "issuedamount", amount);
                        add(item, "issuedtax", tax);
                        add(item, "issuedtotaltaxamount", total);
                        // Remaining valid amount drops by the tax-exclusive amount when hsbz is 0
                        // and by the tax-inclusive total otherwise, e.g. amount 100 with tax 13
                        // subtracts 100 or 113.
                        add(item, "remainvalidamount", ("0".equals(bill.getString("hsbz")) ? amount : total).negate());
                        add(item, "remainvalidtax", tax.negate());
                    }
                }
            }
        }
        // Only a fill-in, not a cancel, marks the batch's add-invoice records (matched by
        // serialno) as written back, and these records, unlike the bills, are saved here.
        if (!isCancel) {
            DynamicObject[] relates = BusinessDataServiceHelper.load("sim_bill_add_invoice", "id,writebacklable",
                    new QFilter("serialno", "=", fillInBatchNo).toArray());
            for (DynamicObject relate : relates) {
                relate.set("writebacklable", BillRelateInvoicesConstant.WriteBackEnum.YES);
            }
            ImcSaveServiceHelper.update(relates);
        }
    }

    /** 发票（键同回填结果）到其分摊到各单据的部分（同一单据的多条明细合为一条），只含所给单据 */
    public static Map<String, Map<Long, ArBillRelationExtensionDTO>> getInvoiceNoRelationMap(DynamicObject[] bills, FillInInvoiceResponseDTO response) {
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        Map<String, Map<Long, ArBillRelationExtensionDTO>> out = new LinkedHashMap<>();
        // LinkedHashMap keeps the response's key order; relations for bills that were not passed
        // in are left out.
        response.getRelationMap().forEach((key, relations) -> {
            for (ArBillRelationExtensionDTO relation : relations) {
                if (!billIds.contains(relation.getBillId())) {
                    continue;
                }
                Map<Long, ArBillRelationExtensionDTO> byBill = out.computeIfAbsent(key, k -> new LinkedHashMap<>());
                // The first relation for a bill is stored as it is and later ones are added into
                // it, so that object in the response changes in place; e.g. rows of 50 and 30 on
                // one bill leave one entry of 80.
                ArBillRelationExtensionDTO sum = byBill.get(relation.getBillId());
                if (sum == null) {
                    byBill.put(relation.getBillId(), relation);
                } else {
                    sum.setAmount(sum.getAmount().add(relation.getAmount()));
                    sum.setTax(sum.getTax().add(relation.getTax()));
                    sum.setTotalAmount(sum.getTotalAmount().add(relation.getTotalAmount()));
                }
            }
        });
        return out;
    }

    /** 保存回填关系（sim_fillin_relation）：每张发票对每张单据一条，带批次号与关系类型（4 取消回填） */
    public static void saveRelation(Map<String, Map<Long, ArBillRelationExtensionDTO>> invoiceNoRelationMap, String fillInBatchNo, String relationType) {
        // One record per invoice key and bill pair, all saved in one call; an empty map saves an
        // empty list.
        List<DynamicObject> records = new ArrayList<>();
        for (Map<Long, ArBillRelationExtensionDTO> byBill : invoiceNoRelationMap.values()) {
            for (ArBillRelationExtensionDTO relation : byBill.values()) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_fillin_relation");
                record.set("serialno", fillInBatchNo);
                record.set("relationtype", relationType);
                record.set("billid", relation.getBillId());
                record.set("billno", relation.getBillNo());
                record.set("invoiceid", relation.getInvoiceId());
                record.set("invoicecode", relation.getInvoiceCode());
                record.set("invoiceno", relation.getInvoiceNo());
                record.set("amount", relation.getAmount());
                record.set("tax", relation.getTax());
                record.set("totalamount", relation.getTotalAmount());
                // The creation time comes from the server clock when the record is built.
                record.set("createtime", new Date());
                records.add(record);
            }
        }
        ImcSaveServiceHelper.save(records);
    }

    /** 取消单据的回填信息：单据恢复正常（可再开票或回填），清空回填的发票代码、号码与开票日期。单据只改不存 */
    public static void cancelFillInInvoice(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // validstate 0 returns the bill to normal so it can be issued or filled in again;
            // invoiced amounts are not changed here.
            bill.set("validstate", "0");
            bill.set("invoicecode", null);
            bill.set("invoiceno", null);
            bill.set("issuetime", null);
        }
    }

    private static BigDecimal signed(BigDecimal value, boolean negate) {
        // Null counts as zero so a missing relation figure does not break the totals.
        BigDecimal v = value == null ? BigDecimal.ZERO : value;
        return negate ? v.negate() : v;
    }

    private static void add(DynamicObject object, String field, BigDecimal value) {
        // Adds to the field's current value, so the field must already hold a number.
        object.set(field, object.getBigDecimal(field).add(value));
    }

    /**
     * 发票开具后回写关联的开票申请单（sim_bill_inv_relation：sbillid 单据，tbillid 发票）：记下发票代码、号码与开票时间，
     * 累加已开金额、税额与价税合计，剩余可开金额为单据金额减已开；开足价税合计的单据开票结束（validstate 2）、
     * 综合状态为已完成(09)。发票回写状态置为已回写(1)。
     */
    public static void writeBackIssuedInvoice(DynamicObject invoice) {
        // Bills are found through relation rows whose target is this invoice; rows with isdelete Y
        // are ignored.
        Object[] billIds = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).and("isdelete", "!=", "Y").toArray())
                .stream().map(r -> r.get("sbillid")).toArray();
        // With no linked bill, nothing is saved and the invoice's writeback status stays
        // unchanged.
        if (billIds.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            // Each linked bill gets the full invoice figures added, not a share of them.
            bill.set("invoicecode", invoice.getString("invoicecode"));
            bill.set("invoiceno", invoice.getString("invoiceno"));
            bill.set("issuetime", invoice.getDate("issuetime"));
            bill.set("invoicedamount", bill.getBigDecimal("invoicedamount").add(invoice.getBigDecimal("invoiceamount")));
            bill.set("invoicedtax", bill.getBigDecimal("invoicedtax").add(invoice.getBigDecimal("totaltax")));
            BigDecimal issuedTotal = bill.getBigDecimal("invoicedtotalamount").add(invoice.getBigDecimal("totalamount"));
            bill.set("invoicedtotalamount", issuedTotal);
            // Completion compares absolute values, so red (negative) totals also finish, e.g.
            // issued -113 against a bill total of -113.
            BigDecimal total = billTotal(bill);
            bill.set("surplusamount", bill.getBigDecimal("invoiceamount").subtract(bill.getBigDecimal("invoicedamount")));
            // Once the issued total reaches or passes the bill total, the bill stops issuing and
            // is marked completed; otherwise its states stay as they are.
            if (issuedTotal.abs().compareTo(total.abs()) >= 0) {
                bill.set("validstate", "2");
                bill.set("comprehensivestatus", "09");
            }
        }
        // Bills are saved before the invoice is flagged and updated.
        ImcSaveServiceHelper.save(bills);
        invoice.set("issuewritebackstatus", "1");
        ImcSaveServiceHelper.update(invoice);
    }

    /** 单据价税合计：单据头的价税合计，未填时为明细金额与税额之和 */
    private static BigDecimal billTotal(DynamicObject bill) {
        BigDecimal total = bill.getBigDecimal("totalamount");
        // A nonzero header total is used as it is; zero falls back to the item sums, e.g. items
        // 100 + 13 and 50 + 6.5 give 169.5.
        if (total.signum() != 0) {
            return total;
        }
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            total = total.add(item.getBigDecimal("amount")).add(item.getBigDecimal("tax"));
        }
        return total;
    }
}
