/*
 * Turns selected original bills into draft invoices for the split workbench, and later into staged
 * records. processNextStep loads the bills in request order and groups them, either one per bill
 * or by merge rule. It then folds each group into one bill copy, splits that copy under a split
 * rule and an amount limit, and caches the invoices and their source relations keyed by the merged
 * copy's id. showPreview recomputes per-invoice and overall totals and sends them to the custom
 * control. json2Array reads treatmentInvoiceList, written by showPreview, and invRelations,
 * written by processNextStep, so it depends on both having run.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;

/**
 * 拆分工作台：单据合并、拆分成待开发票，处理结果转为暂存数据
 */
public class BillSplitWorkBenchUtil {

    /** 单据（sim_original_bill），按 ids 的顺序 */
    public static DynamicObject[] loadBills(List<Object> ids) {
        // The map puts the loaded bills back into the order of ids, and an id whose bill is not
        // found is dropped rather than left as null. Every id must parse as a long, so 123 and
        // "123" both work.
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.stream().map(id -> Long.parseLong(String.valueOf(id))).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"))) {
            byId.put(bill.getString("id"), bill);
        }
        return ids.stream().map(id -> byId.get(String.valueOf(id))).filter(b -> b != null).toArray(DynamicObject[]::new);
    }

    /** 合并时按单据的合并规则（bdm_merge_rule_strategy）分组，否则每张单据一组 */
    public static List<List<DynamicObject>> group(DynamicObject[] bills, boolean merge) {
        return group(bills, merge, null);
    }

    /** 分组；给了合并规则 id 时全部单据都按该规则 */
    public static List<List<DynamicObject>> group(DynamicObject[] bills, boolean merge, Object mergeRuleId) {
        // Without merging each bill is its own singleton group, so three bills give three groups
        // and no rules are loaded.
        if (!merge) {
            List<List<DynamicObject>> singles = new ArrayList<>();
            Arrays.stream(bills).forEach(b -> singles.add(Collections.singletonList(b)));
            return singles;
        }
        Map<Object, DynamicObject> rules = new HashMap<>();
        // Every merge rule is loaded with no filter, so a bill's own mergerule reference can be
        // resolved by primary key in getMergeBillMap.
        for (DynamicObject rule : BusinessDataServiceHelper.load("bdm_merge_rule_strategy", "id,mergefields", null)) {
            rules.put(rule.getPkValue(), rule);
        }
        // Both ids are compared as strings, so a mergeRuleId of 42 or "42" matches. On a match,
        // every bill's mergerule is overwritten in memory so that all bills group under that rule.
        // A null or unknown id leaves each bill's own rule in place.
        rules.values().stream().filter(r -> mergeRuleId != null && String.valueOf(r.getPkValue()).equals(mergeRuleId.toString()))
                .findFirst().ifPresent(rule -> Arrays.stream(bills).forEach(b -> b.set("mergerule", rule)));
        // Groups keep first-seen order because getMergeBillMap builds a LinkedHashMap.
        return new ArrayList<>(BillMergeMethod.getMergeBillMap(bills, rules).values());
    }

    /**
     * 下一步：参数 billIds（或 pks）、mergeBill（或 isMergeBill）、mergerule（全部单据用的合并规则）、splitrule（拆分规则 id，默认首张单据的规则）；
     * 每组单据合为一张后按规则拆成发票，缓存 treatmentInvoiceList、invRelations 并在预览页签显示
     */
    public static void processNextStep(AbstractFormPlugin plugin, String param) {
        JSONObject json = JSONObject.parseObject(param);
        // billIds wins when both keys are present.
        List<Object> ids = json.containsKey("billIds") ? json.getJSONArray("billIds") : json.getJSONArray("pks");
        DynamicObject[] bills = loadBills(ids);
        // A splitrule in the request overrides the first loaded bill's rule, and the one rule
        // chosen here applies to every group.
        Object ruleId = json.get("splitrule") != null ? json.get("splitrule") : bills[0].get("splitrule");
        DynamicObject rule = SplitRuleHelper.getSplitRule(ruleId);
        // The true flag makes these objects ordered, so groups serialize in the order they were
        // produced.
        JSONObject invoiceList = new JSONObject(true);
        JSONObject relations = new JSONObject(true);
        for (List<DynamicObject> group : group(bills, json.getBooleanValue("mergeBill") || json.getBooleanValue("isMergeBill"), json.get("mergerule"))) {
            DynamicObject bill = merge(group);
            // The limit configured for the merged bill's org and invoice type is looked up first
            // and handed, with the bill and the rule, to getLimitAmount.
            BigDecimal hsLimit = HSAmountSplitHelper.getUserSetHSAmountLimitByInvoiceType(HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(
                    DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))), bill.getString("invoicetype"));
            SplitRequestDTO request = new SplitRequestDTO();
            request.setBill(bill);
            request.setRule(rule);
            request.setLimitAmount(SplitRuleHelper.getLimitAmount(bill, rule, hsLimit));
            SplitResponseDTO response = SplitRuleHelper.split(request);
            List<Map<String, Object>> invoices = DynamicObjectUtil.dynamicObjectslist2ListMap(response.getInvoices());
            AbstractBillWorkbenchCustomEvent.allEleSpecialData(bill, invoices);
            // Invoices and relations share the merged copy's id as their key, and json2Array pairs
            // them through it.
            invoiceList.put(bill.getString("id"), invoices);
            relations.put(bill.getString("id"), AbstractBillWorkbenchCustomEvent.relations2ListMap(response.getRelations()));
        }
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "billIds", JSON.toJSONString(ids));
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "splitrule", rule == null ? "" : rule.getString("id"));
        // origin_treatmentInvoiceList keeps the unedited split result. treatmentInvoiceList,
        // written by showPreview, is the copy that later edits such as a saler-address change
        // replace.
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "origin_treatmentInvoiceList", invoiceList.toJSONString());
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "invRelations", relations.toJSONString());
        // Reparsing with OrderedField hands showPreview an ordered, independent copy of the list.
        showPreview(plugin, JSONObject.parseObject(invoiceList.toJSONString(), Feature.OrderedField));
    }

    /** 预览页签：待开发票（按单据组）及张数、金额、税额、价税合计 */
    public static void showPreview(AbstractFormPlugin plugin, JSONObject invoiceList) {
        // The list is cached before the loop writes invoiceamount, totaltax and totalamount into
        // it, so the cached text holds the invoices as passed in.
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "treatmentInvoiceList", invoiceList.toJSONString());
        // Index 0 accumulates amount and index 1 accumulates tax over all invoices of all groups.
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO};
        int count = 0;
        for (String key : invoiceList.keySet()) {
            for (Object one : invoiceList.getJSONArray(key)) {
                // Each invoice's header totals are rebuilt from its items. For example, items with
                // amounts 100 and 50 and taxes 13 and 6.5 give invoiceamount 150, totaltax 19.5
                // and totalamount 169.5.
                BigDecimal[] sums = sums(((JSONObject) one).getJSONArray("items"));
                ((JSONObject) one).put("invoiceamount", sums[0]);
                ((JSONObject) one).put("totaltax", sums[1]);
                ((JSONObject) one).put("totalamount", sums[0].add(sums[1]));
                totals[0] = totals[0].add(sums[0]);
                totals[1] = totals[1].add(sums[1]);
                count++;
            }
        }
        Map<String, Object> preview = new LinkedHashMap<>();
        // count is the number of invoices over all groups, not the number of groups.
        preview.put("count", count);
        preview.put("invoiceamount", totals[0]);
        preview.put("totaltax", totals[1]);
        preview.put("totalamount", totals[0].add(totals[1]));
        preview.put("treatmentInvoiceList", invoiceList);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, preview, "preview/show");
    }

    private static BigDecimal[] sums(JSONArray items) {
        // An empty items array yields two zeros.
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (Object item : items) {
            sums[0] = sums[0].add(((JSONObject) item).getBigDecimal("amount"));
            sums[1] = sums[1].add(((JSONObject) item).getBigDecimal("tax"));
        }
        return sums;
    }

    /** 一组单据合为一张：表头取首张，明细依次相接并记下来源单据 */
    private static DynamicObject merge(List<DynamicObject> group) {
        // The header comes from the group's first bill. Clearing the copied items before refilling
        // them keeps that bill's lines from appearing twice.
        DynamicObject merged = group.get(0).copy();
        DynamicObjectCollection items = merged.getDynamicObjectCollection("sim_original_bill_item");
        items.clear();
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject bill : group) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                DynamicObject copy = item.copy();
                // Each merged line still names the source bill it came from.
                copy.set("billid", bill.getPkValue());
                copy.set("billno", bill.getString("billno"));
                items.add(copy);
                totals[0] = totals[0].add(item.getBigDecimal("amount"));
                totals[1] = totals[1].add(item.getBigDecimal("tax"));
            }
        }
        // Totals are summed from the items rather than copied from the bills. For example, items
        // with amounts 100 and 200 and taxes 13 and 26 give 300, 39 and 339.
        merged.set("invoiceamount", totals[0]);
        merged.set("totaltax", totals[1]);
        merged.set("totalamount", totals[0].add(totals[1]));
        return merged;
    }

    /**
     * 保存数据：每组待开发票转为组内各单据的暂存记录（sim_bill_workbench：billid、billno、org、splitrule、
     * invoicejson、relationjson），按组返回
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin plugin, JSONObject jsonArs) {
        JSONObject invoiceList = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "treatmentInvoiceList"), com.alibaba.fastjson.parser.Feature.OrderedField);
        JSONObject relations = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "invRelations"));
        Map<String, List<DynamicObject>> records = new LinkedHashMap<>();
        // Each cached group becomes a list of records, one per distinct source bill in that
        // group's relations.
        for (String key : invoiceList.keySet()) {
            // Keying by sbillid gives a source bill that appears in several relations only one
            // record, and the LinkedHashMap keeps first-seen order.
            Map<String, String> billNos = new LinkedHashMap<>();
            for (Object relation : relations.getJSONArray(key)) {
                billNos.put(((JSONObject) relation).getString("sbillid"), ((JSONObject) relation).getString("sbillno"));
            }
            List<DynamicObject> group = new ArrayList<>();
            // Every record in a group stores the whole group's invoice and relation JSON, not only
            // its own bill's part.
            billNos.forEach((billId, billNo) -> {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_bill_workbench");
                record.set("billid", billId);
                record.set("billno", billNo);
                record.set("org", AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "currentOrg"));
                // Only the first element of the request's splitrule array is stored; without that
                // array the field is null.
                record.set("splitrule", jsonArs.getJSONArray("splitrule") == null ? null : jsonArs.getJSONArray("splitrule").getString(0));
                record.set("invoicejson", invoiceList.getJSONArray(key).toJSONString());
                record.set("relationjson", relations.getJSONArray(key).toJSONString());
                group.add(record);
            });
            records.put(key, group);
        }
        return records;
    }
}
