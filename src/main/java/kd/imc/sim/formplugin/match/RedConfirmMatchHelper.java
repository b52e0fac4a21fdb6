/*
 * Matches negative bills against whole red confirmation bills. The entry points build a capacity
 * map, holding the unmatched amount per item, and a results map, holding the existing confirm rows
 * per item. assign then tries to place every line of a candidate bill on an item with the same tax
 * rate, the same normalised goods name and enough capacity, committing all or nothing.
 * matchRedConfirmBillFromOriginalBillOrMatchBill tries each unoccupied same-seller bill in id
 * order and occupies the ones it places, while checkRedConfirmCanUsedByMatchBill runs the same
 * test on one chosen bill. The resulting DTO feeds updateMatchBillFromMatchDTO, which adds only
 * the newly matched lines and recomputes totals through countMatchBillAmountAndStatus.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.dto.matchconfirm.CheckRedConfirmDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillItemDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResultDTO;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;

/**
 * 负数单据匹配红字确认单：一张确认单整张使用，其每行明细须落在负数单据商品名称、税率相同且剩余金额够的明细上
 */
public class RedConfirmMatchHelper {

    /**
     * 为原始单据（或合并单、匹配单）匹配同一销方未被占用的红字确认单（规则matchconfig的headfield字段须一致），
     * 匹配到的确认单即被占用
     */
    public MatchRedConfirmResponse matchRedConfirmBillFromOriginalBillOrMatchBill(DynamicObject bill, DynamicObject config) {
        // Occupied confirmation bills are excluded up front.
        QFilter filter = new QFilter("salertaxno", "=", bill.getString("salertaxno")).and("occupystatus", "!=", "1");
        // With no rule, only the seller and occupation filters apply. Otherwise each non-blank
        // headfield entry must equal the bill's value.
        if (config != null) {
            for (String field : config.getString("headfield").split(",")) {
                if (!field.trim().isEmpty()) {
                    filter.and(field.trim(), "=", bill.getString(field.trim()));
                }
            }
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // assign reduces capacity and adds to results, so both carry over from one candidate bill
        // to the next.
        Map<Long, BigDecimal> capacity = capacity(items);
        Map<Long, MatchRedConfirmBillItemDTO> results = existingResults(items);
        List<DynamicObject> occupied = new ArrayList<>(2);
        String selects = "id,number,occupystatus,originalinvoicecode,originalinvoiceno,items.id,items.amount,items.tax,items.taxrate,"
                + "items.goodsname,items.originseq,items.num,items.unitprice,items.taxunitprice,items.specification,items.unit";
        // Bills are tried in id order. An earlier bill can use up capacity that a later bill
        // needed.
        for (DynamicObject confirm : BusinessDataServiceHelper.load("sim_red_confirm_bill", selects, filter.toArray(), "id")) {
            if (assign(confirm, items, capacity, results)) {
                confirm.set("occupystatus", "1");
                occupied.add(confirm);
            }
        }
        // Only the bills that were placed are saved, now marked occupied.
        ImcSaveServiceHelper.save(occupied);
        MatchRedConfirmResponse response = new MatchRedConfirmResponse();
        response.setDto(toDto(capacity, results));
        return response;
    }

    /**
     * 手工选的确认单能否用于匹配单：未被占用、同一销方、明细都能落在匹配单剩余的明细上
     */
    public CheckRedConfirmDTO checkRedConfirmCanUsedByMatchBill(DynamicObject matchBill, DynamicObject redConfirm) {
        CheckRedConfirmDTO check = new CheckRedConfirmDTO();
        String number = redConfirm.getString("number");
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<Long, BigDecimal> capacity = capacity(items);
        Map<Long, MatchRedConfirmBillItemDTO> results = existingResults(items);
        // The checks run in order and only the first failure is reported.
        if ("1".equals(redConfirm.getString("occupystatus"))) {
            check.setErrorMsg(String.format(ResManager.loadKDString("红字确认单%s已被占用", "RedConfirmMatchHelper_0", "imc-sim-formplugin"), number));
        } else if (!matchBill.getString("salertaxno").equals(redConfirm.getString("salertaxno"))) {
            check.setErrorMsg(String.format(ResManager.loadKDString("红字确认单%s与匹配单的销方不同", "RedConfirmMatchHelper_1", "imc-sim-formplugin"), number));
        } else if (!assign(redConfirm, items, capacity, results)) {
            check.setErrorMsg(String.format(ResManager.loadKDString("红字确认单%s的明细与匹配单未匹配的明细不符", "RedConfirmMatchHelper_2", "imc-sim-formplugin"), number));
        } else {
            check.setCanUsed(true);
            check.setResult(toDto(capacity, results));
        }
        return check;
    }

    /**
     * 由原始单据（或合并单）与其匹配结果新建匹配单，id与明细id沿用合并单的
     */
    public DynamicObject createMatchBillFromOriginalBill(DynamicObject bill, MatchRedConfirmBillDTO dto) {
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObject(bill, matchBill, true, true, true);
        matchBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(bill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", bill.get("orgid"));
        matchBill.set("applyamount", bill.get("invoiceamount"));
        matchBill.set("applytax", bill.get("totaltax"));
        matchBill.set("applytotalamount", bill.get("totalamount"));
        matchBill.set("redreason", bill.get("redreason"));
        matchBill.set("matchtype", "1");
        matchBill.set("matchbatch", BillMatchDetailPlugin.createMatchBatch());
        matchBill.set("pushdownstatus", "0");
        // Match status, totals and matchtime are all set by this call.
        updateMatchBillFromMatchDTO(matchBill, dto);
        return matchBill;
    }

    /**
     * 匹配结果中新匹配的确认单明细加到匹配单明细下，再重算金额与状态
     */
    public void updateMatchBillFromMatchDTO(DynamicObject matchBill, MatchRedConfirmBillDTO dto) {
        Map<Long, DynamicObject> items = new HashMap<>(8);
        matchBill.getDynamicObjectCollection("sim_original_bill_item").forEach(item -> items.put(item.getLong("id"), item));
        for (MatchRedConfirmBillItemDTO itemDto : dto.getItems()) {
            DynamicObject item = items.get(itemDto.getMatchOrMergeItemId());
            for (MatchRedConfirmResultDTO result : itemDto.getMatchResult()) {
                // Only results marked new by result() are written. The other results describe rows
                // already on the item.
                if (item == null || !result.isNewMatchInfo()) {
                    continue;
                }
                DynamicObject sub = item.getDynamicObjectCollection("confirmsubentryentity").addNew();
                sub.set("confirminfocode", result.getInfocode());
                sub.set("confirmoriinvoicecode", result.getBlueInvoiceCode());
                sub.set("confirmoriinvoiceno", result.getBlueInvoiceNo());
                sub.set("confirmoriitemseq", result.getConfirmOriItemSeq());
                sub.set("confirmoriitemamount", result.getOriItemAmount());
                sub.set("confirmoriitemtax", result.getOriItemTax());
                sub.set("confirmoritaxrate", result.getOriTaxRate());
                sub.set("confirmoriitemnum", result.getOriItemNum());
                sub.set("confirmoriitemunitprice", result.getOriItemUnitprice());
                sub.set("confiroriitemtaxunitprice", result.getOriItemTaxUnitprice());
                sub.set("confirmoriitemgoodsname", result.getOriitemGoodsName());
                sub.set("conforiitemspecification", result.getOriItemSpecification());
                sub.set("confirmoriitemunit", result.getOriItemUnit());
                sub.set("redconfirmpk", result.getRedConfirmPk());
                sub.set("redconfirmitempk", result.getRedConfirmItemPk());
                sub.set("confirmissuestatus", "2");
            }
        }
        // Recomputed from every confirm row on the bill, not only the ones just added.
        countMatchBillAmountAndStatus(matchBill);
        matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
    }

    /**
     * 按确认单明细重算：明细金额、税额与确认单明细合计相等为匹配成功，有负数合计为部分匹配，否则失败；
     * 单据以申请金额、税额比较；匹配数为确认单号个数
     */
    public void countMatchBillAmountAndStatus(DynamicObject matchBill) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        Set<String> numbers = new HashSet<>(4);
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            BigDecimal itemAmount = BigDecimal.ZERO;
            BigDecimal itemTax = BigDecimal.ZERO;
            for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                // Signed values are summed, and result() stores them negative. Example: item -100
                // / -13 with one row of -100 / -13 is success; a row of -60 / -7.8 is partial; no
                // rows is failure.
                itemAmount = itemAmount.add(sub.getBigDecimal("confirmoriitemamount"));
                itemTax = itemTax.add(sub.getBigDecimal("confirmoriitemtax"));
                numbers.add(sub.getString("confirminfocode"));
            }
            item.set("itemmatchstatus", status(item.getBigDecimal("amount"), item.getBigDecimal("tax"), itemAmount, itemTax));
            amount = amount.add(itemAmount);
            tax = tax.add(itemTax);
        }
        // The bill as a whole is compared with its application amount and tax.
        matchBill.set("matchstatus", status(matchBill.getBigDecimal("applyamount"), matchBill.getBigDecimal("applytax"), amount, tax));
        matchBill.set("matchamount", amount);
        matchBill.set("matchtax", tax);
        matchBill.set("matchtotalamount", amount.add(tax));
        // Rows with an empty info code are not counted.
        numbers.remove("");
        matchBill.set("matchinvoicenum", numbers.size());
    }

    private static String status(BigDecimal amount, BigDecimal tax, BigDecimal matchAmount, BigDecimal matchTax) {
        // compareTo ignores scale, so 100 and 100.00 match.
        if (amount.compareTo(matchAmount) == 0 && tax.compareTo(matchTax) == 0) {
            return MatchStatusEnum.MATCH_SUCCESS.getCode();
        }
        // A negative matched amount means partial. A zero or positive amount means failure.
        return matchAmount.signum() < 0 ? MatchStatusEnum.MATCH_PART_SUCCESS.getCode() : MatchStatusEnum.MATCH_FAIL.getCode();
    }

    /** 各明细还能用确认单冲抵的金额（正数）：明细金额扣除已匹配的确认单明细 */
    private static Map<Long, BigDecimal> capacity(DynamicObjectCollection items) {
        Map<Long, BigDecimal> capacity = new LinkedHashMap<>(items.size());
        for (DynamicObject item : items) {
            // Both sides use absolute values. Example: item 100 with a confirm row of -60 leaves
            // 40.
            BigDecimal left = item.getBigDecimal("amount").abs();
            for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                left = left.subtract(sub.getBigDecimal("confirmoriitemamount").abs());
            }
            capacity.put(item.getLong("id"), left);
        }
        return capacity;
    }

    /** 明细已有的确认单明细，作为非新匹配的结果 */
    private static Map<Long, MatchRedConfirmBillItemDTO> existingResults(DynamicObjectCollection items) {
        Map<Long, MatchRedConfirmBillItemDTO> results = new LinkedHashMap<>(items.size());
        for (DynamicObject item : items) {
            // Every item gets an entry even when it has no rows, so assign always finds its target
            // here.
            MatchRedConfirmBillItemDTO itemDto = new MatchRedConfirmBillItemDTO();
            itemDto.setMatchOrMergeItemId(item.getLong("id"));
            for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                MatchRedConfirmResultDTO result = new MatchRedConfirmResultDTO();
                result.setInfocode(sub.getString("confirminfocode"));
                result.setRedConfirmPk(sub.getLong("redconfirmpk"));
                itemDto.getMatchResult().add(result);
            }
            results.put(item.getLong("id"), itemDto);
        }
        return results;
    }

    /** 确认单每行明细都能落在商品名称、税率相同且剩余金额够的明细上时，占用剩余金额并记下结果 */
    private static boolean assign(DynamicObject confirm, DynamicObjectCollection items, Map<Long, BigDecimal> capacity,
                                  Map<Long, MatchRedConfirmBillItemDTO> results) {
        // Works on a copy, so a failed bill leaves capacity and results unchanged.
        Map<Long, BigDecimal> left = new HashMap<>(capacity);
        Map<DynamicObject, DynamicObject> placed = new LinkedHashMap<>(4);
        for (DynamicObject confirmItem : confirm.getDynamicObjectCollection("items")) {
            BigDecimal need = confirmItem.getBigDecimal("amount").abs();
            // First fit in item order. Several lines may land on the same item, each lowering its
            // remaining capacity. Example: with 100 left, lines of 60 and 50 place the first, fail
            // the second, and reject the whole bill.
            DynamicObject target = items.stream().filter(item -> left.get(item.getLong("id")).compareTo(need) >= 0
                            && item.getBigDecimal("taxrate").compareTo(confirmItem.getBigDecimal("taxrate")) == 0
                            && SimpleGoodsNameUtil.getGoodsName(item.getString("goodsname")).equals(SimpleGoodsNameUtil.getGoodsName(confirmItem.getString("goodsname"))))
                    .findFirst().orElse(null);
            if (target == null) {
                return false;
            }
            left.put(target.getLong("id"), left.get(target.getLong("id")).subtract(need));
            placed.put(confirmItem, target);
        }
        // A confirmation bill with no lines is rejected.
        if (placed.isEmpty()) {
            return false;
        }
        // The reduced capacities are committed only after every line has been placed.
        capacity.putAll(left);
        placed.forEach((confirmItem, item) -> results.get(item.getLong("id")).getMatchResult().add(result(confirm, confirmItem)));
        return true;
    }

    private static MatchRedConfirmResultDTO result(DynamicObject confirm, DynamicObject confirmItem) {
        MatchRedConfirmResultDTO result = new MatchRedConfirmResultDTO();
        result.setNewMatchInfo(true);
        result.setInfocode(confirm.getString("number"));
        result.setRedConfirmPk(confirm.getLong("id"));
        result.setRedConfirmItemPk(confirmItem.getLong("id"));
        result.setBlueInvoiceCode(confirm.getString("originalinvoicecode"));
        result.setBlueInvoiceNo(confirm.getString("originalinvoiceno"));
        result.setConfirmOriItemSeq(confirmItem.getInt("originseq"));
        // abs().negate() makes amount and tax negative whatever sign is stored on the confirmation
        // line.
        result.setOriItemAmount(confirmItem.getBigDecimal("amount").abs().negate());
        result.setOriItemTax(confirmItem.getBigDecimal("tax").abs().negate());
        result.setOriTaxRate(confirmItem.getString("taxrate"));
        result.setOriItemNum(confirmItem.getBigDecimal("num"));
        result.setOriItemUnitprice(confirmItem.getBigDecimal("unitprice"));
        result.setOriItemTaxUnitprice(confirmItem.getBigDecimal("taxunitprice"));
        result.setOriitemGoodsName(confirmItem.getString("goodsname"));
        result.setOriItemSpecification(confirmItem.getString("specification"));
        result.setOriItemUnit(confirmItem.getString("unit"));
        return result;
    }

    /** 明细都冲完为匹配成功，有匹配到的为部分匹配，否则为匹配失败 */
    private static MatchRedConfirmBillDTO toDto(Map<Long, BigDecimal> capacity, Map<Long, MatchRedConfirmBillItemDTO> results) {
        MatchRedConfirmBillDTO dto = new MatchRedConfirmBillDTO();
        dto.getItems().addAll(results.values());
        // Existing results count too, so an item matched in an earlier run still counts as
        // matched.
        boolean any = results.values().stream().anyMatch(r -> !r.getMatchResult().isEmpty());
        // Success requires every capacity to be zero and at least one result. A bill with no items
        // has no results and so fails.
        dto.setMatchStatusCode(capacity.values().stream().allMatch(c -> c.signum() == 0) && any ? MatchStatusEnum.MATCH_SUCCESS.getCode()
                : any ? MatchStatusEnum.MATCH_PART_SUCCESS.getCode() : MatchStatusEnum.MATCH_FAIL.getCode());
        return dto;
    }

    /**
     * 按匹配单的匹配红字确认单规则（matchconfig）为匹配单匹配红字确认单，匹配结果写入匹配单（保存由调用方做）
     */
    public void matchRedConfirm(List<DynamicObject> matchBills) {
        for (DynamicObject matchBill : matchBills) {
            // A missing matchconfig leaves only the seller and occupation filters.
            MatchRedConfirmResponse response = matchRedConfirmBillFromOriginalBillOrMatchBill(matchBill, matchBill.getDynamicObject("matchconfig"));
            updateMatchBillFromMatchDTO(matchBill, response.getDto());
            matchBill.set("matchtarget", "1");
        }
    }
}
