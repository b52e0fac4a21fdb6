/*
 * Drives the bill tab of the digital-invoice workbench. queryBill loads the bills named in the pks
 * parameter, groups them by sign and caches their ids, and changeMergeRule caches the chosen merge
 * rule. mergeBill then sends the positive bills to splitPositiveBills, which passes that rule and
 * a split rule to BillSplitWorkBenchUtil.processNextStep. It also turns each negative bill into a
 * saved match bill related back to it. The remaining public methods link a match bill to a named
 * red confirmation bill or blue invoice, and save a match bill with its relations and the updated
 * original bills.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.CheckRedConfirmDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电工作台单据页签：列出单据，选合并方案，下一步把正数单据合并拆分成待开发票、负数单据生成匹配单（sim_match_bill）
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Header fields copied by the same name from an original bill to a new match bill in
     * newMatchBill.
     */
    private static final String[] MATCH_HEAD = {"billno", "invoicetype", "buyername", "buyertaxno", "salername", "salertaxno",
            "redreason", "blueinvoicecode", "blueinvoiceno", "infocode"};
    /**
     * Item fields copied by the same name from each original bill line to a match bill line.
     */
    private static final String[] MATCH_ITEM = {"goodsname", "goodscode", "specification", "unit", "num", "unitprice", "taxunitprice",
            "amount", "taxrate", "tax", "taxamount"};

    /** 单据列表：工作台参数 pks 的单据，分正数、负数 */
    public void queryBill(AbstractFormPlugin plugin, String args) {
        // Copies the pks custom parameter into a new list; the parameter must be present, because
        // copying a null list throws a NullPointerException.
        List<Object> pks = new ArrayList<>((List<?>) plugin.getView().getFormShowParameter().getCustomParams().get("pks"));
        JSONArray ids = new JSONArray();
        // Groups rows under positive or negative; the linked map keeps the order in which each
        // group first appears, and a group with no bills gets no key, so all-positive input yields
        // only positive.
        Map<String, List<Map<String, Object>>> bills = new LinkedHashMap<>();
        for (DynamicObject bill : BillSplitWorkBenchUtil.loadBills(pks)) {
            ids.add(bill.getString("id"));
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[]{"id", "billno", "buyername", "invoiceamount", "totaltax", "totalamount"}) {
                row.put(field, bill.get(field));
            }
            // For bills with billproperties 1, -1, -1 the result is positive with one row and
            // negative with two rows.
            bills.computeIfAbsent(isNegative(bill) ? "negative" : "positive", k -> new ArrayList<>()).add(row);
        }
        // Caches every loaded id as a JSON array, in load order, under billIdList.
        putPageCache(plugin, "billIdList", ids.toJSONString());
        updateCustomControl(plugin, bills, "bill/queryBill");
    }

    /**
     * Only billproperties equal to -1 counts as negative; any other value, null included, is
     * treated as positive by every caller here.
     */
    private static boolean isNegative(DynamicObject bill) {
        return "-1".equals(bill.getString("billproperties"));
    }

    /** 选合并方案：参数 mergeRuleId（0 为不用） */
    public void changeMergeRule(AbstractFormPlugin plugin, String args) {
        // Stored under bill/changeMergeRule, which splitPositiveBills reads back as the mergerule
        // of its request; args must be a JSON object.
        putPageCache(plugin, "bill/changeMergeRule", JSONObject.parseObject(args).getString("mergeRuleId"));
    }

    /** 下一步：请控件发来合并（bill/mergebill） */
    public void nextStep(AbstractFormPlugin plugin) {
        updateCustomControl(plugin, null, "bill/nextStep");
    }

    /**
     * Alias that forwards its argument unchanged to mergeBill.
     */
    public void mergebill(AbstractFormPlugin plugin, String args) {
        mergeBill(plugin, args);
    }

    /**
     * 合并：正数单据按所选合并方案合并、按拆分规则（参数 splitrule，默认单据的）拆成待开发票；负数单据各生成一张待匹配的匹配单
     */
    public void mergeBill(AbstractFormPlugin plugin, String param) {
        // A null or empty argument is read as an empty object, so splitrule becomes null and
        // splitPositiveBills gets no rule.
        JSONObject json = JSONObject.parseObject(param == null || param.isEmpty() ? "{}" : param);
        DynamicObject[] bills = BillSplitWorkBenchUtil.loadBills(new ArrayList<>(AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin)));
        JSONArray positives = new JSONArray();
        List<DynamicObject> matchBills = new ArrayList<>();
        List<BillRelationDTO> relations = new ArrayList<>();
        // Positive bills only have their ids gathered here, while each negative bill gets a match
        // bill at once; the relation uses the match bill id assigned in newMatchBill before any
        // save.
        for (DynamicObject bill : bills) {
            if (!isNegative(bill)) {
                positives.add(bill.getString("id"));
                continue;
            }
            DynamicObject matchBill = newMatchBill(bill);
            matchBills.add(matchBill);
            relations.add(new BillRelationDTO(bill.getLong("id"), matchBill.getLong("id")));
        }
        // Splitting positive bills runs before any match bill is saved, so an exception there
        // leaves no match bills stored by this call.
        if (!positives.isEmpty()) {
            splitPositiveBills(plugin, positives, json.get("splitrule"));
        }
        if (!matchBills.isEmpty()) {
            // All match bills are saved in one call; then each is cached, their ids go into
            // matchbillPks as a JSON array and the relations are cached.
            SaveServiceHelper.save(matchBills.toArray(new DynamicObject[0]));
            matchBills.forEach(m -> AllEBillWorkbenchCacheHelper.putCacheMatchBill(plugin, m));
            putPageCache(plugin, "matchbillPks", JSON.toJSONString(matchBills.stream().map(m -> m.getString("id")).toArray()));
            AllEBillWorkbenchCacheHelper.putCacheMatchBillRelations(plugin, relations);
        }
        // Counts sent back to the control, e.g. two positive and one negative bill give positive 2
        // and negative 1.
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("positive", positives.size());
        counts.put("negative", matchBills.size());
        updateCustomControl(plugin, counts, "bill/mergebill");
        // Passes to setCurrentDisplay whether any positive bill was present, together with 0.
        setCurrentDisplay(plugin, !positives.isEmpty(), 0);
    }

    /** 正数单据按所选合并方案合并、按拆分规则（为空时用单据的）拆成待开发票，待开发票 id 记入 mergebillPks */
    static void splitPositiveBills(AbstractFormPlugin plugin, List<Object> billIds, Object splitRule) {
        // Request for BillSplitWorkBenchUtil.processNextStep: the bill ids, mergeBill set to true,
        // the merge rule cached by changeMergeRule and the split rule as given.
        JSONObject next = new JSONObject();
        next.put("billIds", billIds);
        next.put("mergeBill", true);
        next.put("mergerule", getPageCacheVal(plugin, "bill/changeMergeRule"));
        next.put("splitrule", splitRule);
        BillSplitWorkBenchUtil.processNextStep(plugin, next.toJSONString());
        JSONArray invoiceIds = new JSONArray();
        // Reads treatmentInvoiceList only after processNextStep, so it depends on that call
        // leaving there a JSON object whose values are arrays of invoice objects.
        JSONObject invoiceList = JSONObject.parseObject(getPageCacheVal(plugin, "treatmentInvoiceList"));
        // Flattens every group into one id list, e.g. group A with ids 1 and 2 and group B with id
        // 3 give three ids in mergebillPks.
        invoiceList.values().forEach(group -> ((JSONArray) group).forEach(invoice -> invoiceIds.add(((JSONObject) invoice).getString("id"))));
        putPageCache(plugin, "mergebillPks", invoiceIds.toJSONString());
    }

    private static DynamicObject newMatchBill(DynamicObject bill) {
        DynamicObject matchBill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // The id is assigned before saving so mergeBill can build the bill relation straight away.
        matchBill.set("id", DBServiceHelper.genGlobalLongId());
        for (String field : MATCH_HEAD) {
            matchBill.set(field, bill.get(field));
        }
        // The original bill keeps its organization in orgid, while the match bill field is org.
        matchBill.set("org", bill.get("orgid"));
        // Apply amount and tax come from the bill totals as stored, sign included.
        matchBill.set("applyamount", bill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax", bill.getBigDecimal("totaltax"));
        // A new match bill starts unprocessed, with matchtarget and pushdownstatus 0;
        // autoSpecifyMatchBill may overwrite matchtarget.
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        matchBill.set("matchtarget", "0");
        matchBill.set("pushdownstatus", "0");
        // Lines are read from and written to an entry named sim_original_bill_item on both
        // objects, and each new line is marked unprocessed.
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            DynamicObject matchItem = matchBill.getDynamicObjectCollection("sim_original_bill_item").addNew();
            for (String field : MATCH_ITEM) {
                matchItem.set(field, item.get(field));
            }
            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        }
        return matchBill;
    }

    /** 一次操作的批次号 */
    public String getOperateBatch() {
        // Batch numbers are the prefix AllE followed by UUID.getBatchNumber().
        return "AllE" + UUID.getBatchNumber();
    }

    /**
     * 单据指定了红字确认单（infocode）或原蓝票（blueinvoiceno）时，按指定的匹配：确认单须可用于匹配单，
     * 原蓝票须存在，其明细按商品名称对应；指定的不可用时报错。未指定的不处理。
     */
    public void autoSpecifyMatchBill(IFormView view, DynamicObject bill, DynamicObject matchBill, boolean isAuto) {
        // A non-blank infocode takes priority: blueinvoiceno is looked at only when infocode is
        // blank, and when both are blank the match bill is left unchanged.
        String infoCode = bill.getString("infocode");
        String blueInvoiceNo = bill.getString("blueinvoiceno");
        if (StringUtils.isNotBlank(infoCode)) {
            // The first query selects only id to test existence by number; the full object is
            // reloaded by primary key before it is checked, changed and saved.
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id",
                    new QFilter("number", "=", infoCode).toArray());
            if (redConfirm == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s不存在", "AllEBillTabCustomEvent_0",
                        "imc-sim-formplugin"), infoCode));
            }
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            RedConfirmMatchHelper helper = new RedConfirmMatchHelper();
            // A confirmation the helper rejects aborts the call with the helper's own message.
            CheckRedConfirmDTO check = helper.checkRedConfirmCanUsedByMatchBill(matchBill, redConfirm);
            if (!check.isCanUsed()) {
                throw new KDBizException(check.getErrorMsg());
            }
            // After the helper's result is copied into the match bill, matchtarget and matchtype
            // both become 2, and the confirmation is marked occupied and saved here, while this
            // method makes no save of the match bill.
            helper.updateMatchBillFromMatchDTO(matchBill, check.getResult());
            matchBill.set("matchtarget", "2");
            matchBill.set("matchtype", "2");
            redConfirm.set("occupystatus", "1");
            ImcSaveServiceHelper.save(redConfirm);
        } else if (StringUtils.isNotBlank(blueInvoiceNo)) {
            // The blue invoice must match both the number and the code stored on the original
            // bill.
            DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", new QFilter("invoiceno", "=", blueInvoiceNo)
                    .and("invoicecode", "=", bill.getString("blueinvoicecode")).toArray());
            if (blue == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("原蓝票%s不存在", "AllEBillTabCustomEvent_1",
                        "imc-sim-formplugin"), blueInvoiceNo));
            }
            blue = BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "sim_vatinvoice");
            specifyBlueInvoice(matchBill, blue);
        }
    }

    /** 匹配单各明细对应原蓝票的同名明细，冲抵金额为明细金额 */
    private static void specifyBlueInvoice(DynamicObject matchBill, DynamicObject blue) {
        // Totals are summed from absolute values and negated at the end.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            // Lines are paired by exact goods name; when the blue invoice has several lines with
            // that name only the first is used, and a match line without one aborts the whole
            // call.
            DynamicObject blueItem = blue.getDynamicObjectCollection("items").stream()
                    .filter(b -> b.getString("goodsname").equals(item.getString("goodsname"))).findFirst().orElse(null);
            if (blueItem == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("原蓝票%1$s没有商品%2$s", "AllEBillTabCustomEvent_2",
                        "imc-sim-formplugin"), blue.getString("invoiceno"), item.getString("goodsname")));
            }
            DynamicObjectCollection subs = item.getDynamicObjectCollection("subentryentity");
            // A new sub-entry is appended for each line, and existing sub-entries stay.
            DynamicObject sub = subs.addNew();
            sub.set("oriinvoiceid", blue.getPkValue());
            sub.set("oriinvoicecode", blue.getString("invoicecode"));
            sub.set("oriinvoiceno", blue.getString("invoiceno"));
            sub.set("oriitemid", blueItem.getPkValue());
            sub.set("oriitemseq", blueItem.get("seq"));
            sub.set("oriitemgoodsname", blueItem.getString("goodsname"));
            sub.set("oriitemspecification", blueItem.getString("specification"));
            sub.set("oriitemunit", blueItem.getString("unit"));
            // Tax rate is taken from the match line as is, and amount, tax and quantity as
            // absolute values, while the unit price comes from the blue line.
            sub.set("oritaxrate", item.getBigDecimal("taxrate"));
            sub.set("oriitemamount", item.getBigDecimal("amount").abs());
            sub.set("oriitemtax", item.getBigDecimal("tax").abs());
            sub.set("oriitemnum", item.getBigDecimal("num").abs());
            sub.set("oriitemunitprice", blueItem.getBigDecimal("unitprice"));
            sub.set("pushstatus", "-1");
            sub.set("infocode", "");
            item.set("itemmatchstatus", MatchStatusEnum.MATCH_SUCCESS.getCode());
            amount = amount.add(item.getBigDecimal("amount").abs());
            tax = tax.add(item.getBigDecimal("tax").abs());
        }
        // For lines with amount -100, tax -13 and amount -50, tax -6.5, amount is 150 and tax
        // 19.5, so matchamount is -150, matchtax -19.5 and matchtotalamount -169.5.
        matchBill.set("matchamount", amount.negate());
        matchBill.set("matchtax", tax.negate());
        matchBill.set("matchtotalamount", amount.add(tax).negate());
        // One blue invoice covers every line, so the invoice count is 1 and the bill is fully
        // matched; matchtarget 0 here differs from the 2 set on the confirmation path.
        matchBill.set("matchinvoicenum", 1);
        matchBill.set("matchstatus", MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtarget", "0");
        matchBill.set("matchtype", "2");
    }

    /**
     * 保存匹配单及原始单据与它的关联（sim_matchbill_relation），原始单据带上匹配单的匹配状态、批次与综合状态
     *
     * @param isRedConfirm 指定的是红字确认单
     */
    public void saveRelationAndUpdateOriginalBill(DynamicObject matchBill, List<BillRelationDTO> relations, boolean isRedConfirm) {
        // The match bill is saved first, then its relation rows, then the original bills, each
        // with a separate save call.
        ImcSaveServiceHelper.save(matchBill);
        List<DynamicObject> rows = new ArrayList<>(relations.size());
        List<Object> billIds = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            // Each relation becomes one row from source bill id to match bill id, and the source
            // ids are collected to reload the original bills.
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            row.set("sbillid", relation.getsBillId());
            row.set("tbillid", relation.gettBillId());
            rows.add(row);
            billIds.add(relation.getsBillId());
        }
        ImcSaveServiceHelper.save(rows);
        DynamicObject[] bills = BillSplitWorkBenchUtil.loadBills(billIds);
        for (DynamicObject bill : bills) {
            // Every original bill takes the match bill's status, and its matchbatch as
            // operatebatch, before the comprehensive status is derived from the match bill.
            bill.set("matchstatus", matchBill.getString("matchstatus"));
            bill.set("operatebatch", matchBill.getString("matchbatch"));
        }
        new BillComprehensiveStatusHelper().setBillsComprehensiveStatusByMatchBill(matchBill, bills);
        ImcSaveServiceHelper.save(bills);
    }
}
