/*
 * Handles the negative-processing tab. It lists match bills rebuilt from page cache and opens
 * dialogs for automatic matching or for choosing blue invoices and red confirmation forms. It
 * saves match results to the database and the cache, and cancels matches by releasing occupied
 * documents. On the next step it pre-generates red confirmation forms, one per original invoice,
 * and can submit them. Every operation reads match bills through cachedMatchBills, so the id list
 * under "matchbillPks" and the JSON stored under each id must stay in step. saveMatchInvioce and
 * nextStep write both the database and the cache for that reason.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;

/**
 * 数电工作台负数处理页签：匹配单自动匹配蓝票或指定蓝票、红字确认单，取消匹配，下一步预生成（并申请）红字确认单
 */
public class AllEBillProcessNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /** 匹配单列表 */
    public void queryNegativeBill(AbstractFormPlugin plugin, String args) {
        // Each row copies nine fields, and LinkedHashMap keeps them in the order listed, which is
        // the column order the control receives.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject matchBill : cachedMatchBills(plugin)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[]{"id", "billno", "buyername", "applyamount", "applytax", "matchstatus", "matchtarget", "matchamount", "matchtax"}) {
                row.put(field, matchBill.get(field));
            }
            rows.add(row);
        }
        updateCustomControl(plugin, rows, "process/negative/queryNegativeBill");
    }

    /**
     * Follows the order of "matchbillPks". An id with no cached JSON still yields a sim_match_bill
     * carrying only its id, and a non-numeric id makes Long.parseLong throw.
     */
    static List<DynamicObject> cachedMatchBills(AbstractFormPlugin plugin) {
        return AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(plugin).stream()
                .map(id -> AllEBillWorkbenchCacheHelper.getCacheMatchBillById(plugin, Long.parseLong(id))).collect(Collectors.toList());
    }

    /**
     * Any status other than UN_PROCESS and MATCH_FAIL counts as matched.
     */
    private static boolean matched(DynamicObject matchBill) {
        return !MatchStatusEnum.UN_PROCESS.getCode().equals(matchBill.getString("matchstatus"))
                && !MatchStatusEnum.MATCH_FAIL.getCode().equals(matchBill.getString("matchstatus"));
    }

    /** 自动匹配：先选红冲原因（sim_choose_redreason，回调 chooseRedReason），已手工匹配的不再匹配 */
    public void autoMatch(AbstractFormPlugin plugin, String args) {
        List<DynamicObject> matchBills = cachedMatchBills(plugin);
        Map<String, Object> params = new HashMap<>(2);
        // For five bills of which two are matched, the dialog gets manuallySize 2 and allSize 5.
        // The long count is cast to int.
        params.put("manuallySize", (int) matchBills.stream().filter(AllEBillProcessNegativeTabCustomEvent::matched).count());
        params.put("allSize", matchBills.size());
        ViewUtil.openDialog(plugin, params, "sim_choose_redreason", "chooseRedReason");
    }

    /** 未匹配的匹配单（JSON），交给自动匹配或指定页面 */
    public static JSONArray unmatchedMatchBills(AbstractFormPlugin plugin) {
        JSONArray data = new JSONArray();
        for (DynamicObject matchBill : cachedMatchBills(plugin)) {
            if (!matched(matchBill)) {
                // The map is round-tripped through a JSON string to become a JSONObject, and "id"
                // is then forced to its string form.
                JSONObject json = JSON.parseObject(JSON.toJSONString(DynamicObjectUtil.dynamicObjectToMap(matchBill)));
                json.put("id", matchBill.getString("id"));
                data.add(json);
            }
        }
        return data;
    }

    /** 指定发票：未匹配的匹配单在指定页面（sim_invoice_specify，回调 specify）选蓝票或红字确认单 */
    public void invSpecify(AbstractFormPlugin plugin, String args) {
        JSONArray data = unmatchedMatchBills(plugin);
        // Stops when nothing is unmatched. This also guarantees that data.getJSONObject(0) below
        // exists.
        if (data.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有待匹配的负数单据", "AllEBillProcessNegativeTabCustomEvent_0", "imc-sim-formplugin"));
        }
        Map<String, Object> params = new HashMap<>(2);
        // The org of the first unmatched bill scopes the whole dialog.
        params.put("orgid", data.getJSONObject(0).get("org"));
        params.put("data", data);
        ViewUtil.openDialog(plugin, params, "sim_invoice_specify", "specify");
    }

    /** 保存匹配结果：匹配单存库并更新缓存；save 为退出时保存 */
    public void saveMatchInvioce(AbstractFormPlugin plugin, List<DynamicObject> matchBills, boolean save) {
        for (DynamicObject matchBill : matchBills) {
            // Normalises "id" to a long, whatever type the cache round trip left in it, before
            // saving.
            matchBill.set("id", Long.parseLong(matchBill.getString("id")));
        }
        // The bills are saved before the cache is rewritten, so the cache holds the saved state.
        SaveServiceHelper.save(matchBills.toArray(new DynamicObject[0]));
        matchBills.forEach(m -> AllEBillWorkbenchCacheHelper.putCacheMatchBill(plugin, m));
        putPageCache(plugin, "save_matchbillPks", getPageCacheVal(plugin, "matchbillPks"));
        // An exit save does not refresh the list control; the other callers reload it.
        if (!save) {
            queryNegativeBill(plugin, "{}");
        }
    }

    /** 其他用户已删除（作废）了工作台的匹配单时拒绝 */
    public void checkBillIsOtherCanceld(AbstractFormPlugin plugin, Set<Long> ids) {
        for (Long id : ids) {
            // Runs one existence query per id. The first missing bill throws, and its bill number
            // comes from the cached copy.
            if (!QueryServiceHelper.exists("sim_match_bill", new QFilter("id", "=", id).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("匹配单%s已被其他用户作废，请重新打开工作台",
                        "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-formplugin"),
                        AllEBillWorkbenchCacheHelper.getCacheMatchBillById(plugin, id).getString("billno")));
            }
        }
    }

    /** 已不存在的匹配单移出工作台 */
    public void notExsitMatchBillCancel(AbstractFormPlugin plugin, List<BillRelationDTO> relations, Long matchBillId) {
        // Drops every relation that targets this match bill. It then removes the id from
        // "matchbillPks" and deletes its JSON entry, so cachedMatchBills no longer returns it.
        relations.removeIf(r -> matchBillId.equals(r.gettBillId()));
        AllEBillWorkbenchCacheHelper.putCacheMatchBillRelations(plugin, relations);
        List<String> ids = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(plugin);
        ids.remove(String.valueOf(matchBillId));
        putPageCache(plugin, "matchbillPks", JSON.toJSONString(ids));
        plugin.getPageCache().remove(String.valueOf(matchBillId));
    }

    /** 取消匹配：先确认（cancel_match） */
    public void cancelMatch(AbstractFormPlugin plugin, String args) {
        // The user's answer comes back under the callback id "cancel_match".
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("取消后匹配的蓝票与红字确认单将被释放，是否取消匹配？",
                "AllEBillProcessNegativeTabCustomEvent_2", "imc-sim-formplugin"), "cancel_match");
    }

    /** 取消匹配：释放占用的蓝票与红字确认单，匹配单回到未处理 */
    public void cancelMatch(AbstractFormPlugin plugin) {
        // Walks every cached bill, not only the matched ones, so any leftover links are cleared as
        // well.
        List<DynamicObject> matchBills = cachedMatchBills(plugin);
        List<Object> invoiceIds = new ArrayList<>();
        List<Object> confirmIds = new ArrayList<>();
        for (DynamicObject matchBill : matchBills) {
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Ids are collected before the collections are cleared; after clearing they would
                // no longer be reachable.
                item.getDynamicObjectCollection("subentryentity").forEach(sub -> invoiceIds.add(sub.get("oriinvoiceid")));
                item.getDynamicObjectCollection("confirmsubentryentity").forEach(sub -> confirmIds.add(sub.get("redconfirmpk")));
                item.getDynamicObjectCollection("subentryentity").clear();
                item.getDynamicObjectCollection("confirmsubentryentity").clear();
                item.set("itemmatchstatus", MatchStatusEnum.UN_PROCESS.getCode());
            }
            // Resets the header to unprocessed, with target "0" and zero matched amount and tax.
            matchBill.set("matchstatus", MatchStatusEnum.UN_PROCESS.getCode());
            matchBill.set("matchtarget", "0");
            matchBill.set("matchamount", BigDecimal.ZERO);
            matchBill.set("matchtax", BigDecimal.ZERO);
        }
        // Sets occupystatus back to "0" on the collected blue invoices and confirmation forms.
        release("sim_vatinvoice", invoiceIds);
        release("sim_red_confirm_bill", confirmIds);
        // Saving with save=false refreshes the list. The snapshot key that saveMatchInvioce just
        // wrote is then removed again.
        saveMatchInvioce(plugin, matchBills, false);
        plugin.getPageCache().remove("save_matchbillPks");
    }

    /**
     * Only the "occupystatus" field is loaded, which is all this method changes before saving.
     */
    private static void release(String entity, List<Object> ids) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(entity, "occupystatus", new QFilter("id", "in", ids).toArray());
        for (DynamicObject object : objects) {
            object.set("occupystatus", "0");
        }
        SaveServiceHelper.save(objects);
    }

    /**
     * 下一步：匹配到蓝票的匹配单按蓝票预生成红字确认单（sim_red_confirm_bill，与匹配单的关系 sim_match_inv_relation）；
     * apply 为真时向税局申请（btn_submit）；转到负数预览页签
     */
    public void nextStep(AbstractFormPlugin plugin, boolean apply) {
        List<Object> created = new ArrayList<>();
        for (DynamicObject matchBill : cachedMatchBills(plugin)) {
            // Only bills whose target is "3" and whose push-down status is still "0" are
            // processed. Setting the status to "1" below keeps a second run from creating the
            // forms again.
            if (!"3".equals(matchBill.getString("matchtarget")) || !"0".equals(matchBill.getString("pushdownstatus"))) {
                continue;
            }
            // Keyed by original invoice id and kept in first-seen order. Sub rows pointing to
            // invoices A, A and B give two forms, with A holding two lines.
            Map<Object, DynamicObject> confirms = new LinkedHashMap<>();
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    DynamicObject confirm = confirms.computeIfAbsent(sub.get("oriinvoiceid"), id -> newRedConfirm(matchBill, sub));
                    addConfirmItem(confirm, item, sub);
                    sub.set("pushstatus", "1");
                }
            }
            // The forms are saved before the relations are built, because each relation reads
            // confirm.getPkValue().
            SaveServiceHelper.save(confirms.values().toArray(new DynamicObject[0]));
            for (DynamicObject confirm : confirms.values()) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
                relation.set("sbillid", matchBill.getPkValue());
                relation.set("tbillid", confirm.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{relation});
                created.add(confirm.getPkValue());
            }
            // The bill is marked as pushed down, saved, and re-cached, so the cached copy matches
            // the database.
            matchBill.set("pushdownstatus", "1");
            SaveServiceHelper.save(new DynamicObject[]{matchBill});
            AllEBillWorkbenchCacheHelper.putCacheMatchBill(plugin, matchBill);
        }
        // Submission happens only when requested and when at least one form was created. Each
        // error becomes a notification, and the flow still moves to the preview tab.
        if (apply && !created.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("btn_submit", "sim_red_confirm_bill", created.toArray(), OperateOption.create());
            result.getAllErrorOrValidateInfo().forEach(error -> plugin.getView().showErrorNotification(error.getMessage()));
        }
        setCurrentDisplay(plugin, false, 1);
        new AllEBillPreviewNegativeTabCustomEvent().refresh(plugin, "{}");
    }

    /**
     * Loads the original invoice for each new form. Bill "MB01" with invoice number "0001" gives
     * the bill number and order number "MB01-0001". Amount and tax start at zero and are
     * accumulated by addConfirmItem.
     */
    private static DynamicObject newRedConfirm(DynamicObject matchBill, DynamicObject sub) {
        DynamicObject confirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(sub.get("oriinvoiceid"), "sim_vatinvoice");
        confirm.set("billno", matchBill.getString("billno") + "-" + invoice.getString("invoiceno"));
        confirm.set("orderno", confirm.getString("billno"));
        confirm.set("org", invoice.get("orgid"));
        confirm.set("applicant", "2");
        confirm.set("source", "1");
        confirm.set("uploadstatus", "0");
        confirm.set("occupystatus", "1");
        for (String field : new String[]{"invoicetype", "salertaxno", "salername", "buyertaxno", "buyername"}) {
            confirm.set(field, invoice.get(field));
        }
        confirm.set("redreason", matchBill.getString("redreason"));
        confirm.set("originalinvoicecode", invoice.getString("invoicecode"));
        confirm.set("originalinvoiceno", invoice.getString("invoiceno"));
        confirm.set("originalissuetime", invoice.get("issuetime"));
        confirm.set("invoiceamount", BigDecimal.ZERO);
        confirm.set("totaltax", BigDecimal.ZERO);
        return confirm;
    }

    /**
     * Quantity, amount and tax are negated while the unit price stays as stored. Amount 100 and
     * tax 13 give a line of -100, -13 and -113. A second line of 50 and 6.5 leaves the header at
     * -150, -19.5 and -169.5, because the total is recomputed after every line.
     */
    private static void addConfirmItem(DynamicObject confirm, DynamicObject item, DynamicObject sub) {
        DynamicObject line = confirm.getDynamicObjectCollection("items").addNew();
        BigDecimal amount = sub.getBigDecimal("oriitemamount").negate();
        BigDecimal tax = sub.getBigDecimal("oriitemtax").negate();
        line.set("originalinvoiceitemid", sub.get("oriitemid"));
        // Uses the item's goods name when the original line's name is empty.
        line.set("goodsname", sub.getString("oriitemgoodsname").isEmpty() ? item.getString("goodsname") : sub.getString("oriitemgoodsname"));
        line.set("num", sub.getBigDecimal("oriitemnum").negate());
        line.set("unitprice", sub.get("oriitemunitprice"));
        line.set("taxrate", item.get("taxrate"));
        line.set("amount", amount);
        line.set("tax", tax);
        line.set("taxamount", amount.add(tax));
        confirm.set("invoiceamount", confirm.getBigDecimal("invoiceamount").add(amount));
        confirm.set("totaltax", confirm.getBigDecimal("totaltax").add(tax));
        confirm.set("totalamount", confirm.getBigDecimal("invoiceamount").add(confirm.getBigDecimal("totaltax")));
    }

    /**
     * Static, so the counter is shared by every instance in the process.
     */
    private static final java.util.concurrent.atomic.AtomicInteger SEQ = new java.util.concurrent.atomic.AtomicInteger();

    /** 操作批次号：时间到秒加四位序号 */
    public String getOperateBatch() {
        // Formats the time to the second, in the default time zone, then appends the counter
        // modulo 10000 padded to four digits. A counter value of 12345 appends "2345".
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
