/*
 * The negative preview tab of the all-e workbench, working on red confirmations. Each args-taking
 * action only opens a confirm with a callback id, and a same-named or sibling method without args
 * does the work. confirms() rebuilds the match-bill-to-confirmation map on every call from the
 * cached match bills. Submit and revoke run through OperationServiceHelper, refuse saves new
 * statuses, and each then refreshes the list. negativeIssue sends one issue request per ready
 * confirmation, saves the returned invoice, marks the confirmation, writes amounts back to the
 * source bill and moves to the result step.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.IssueServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;

/**
 * 数电工作台负数预览页签：匹配单的红字确认单，申请、撤回、拒绝，按确认的红字确认单开具红字发票
 */
public class AllEBillPreviewNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /** 各匹配单的红字确认单：预生成的（sim_match_inv_relation）与指定的 */
    private static Map<DynamicObject, List<DynamicObject>> confirms(AbstractFormPlugin plugin) {
        // LinkedHashMap keeps the cached match-bill order, so list rows and issuing follow it.
        Map<DynamicObject, List<DynamicObject>> confirms = new LinkedHashMap<>();
        for (DynamicObject matchBill : AllEBillProcessNegativeTabCustomEvent.cachedMatchBills(plugin)) {
            List<Object> ids = new ArrayList<>();
            // Ids come first from the pre-generated relation table, then from each item's
            // confirmation subentries. The contains check skips duplicates, so a confirmation
            // listed in both places loads once.
            QueryServiceHelper.query("sim_match_inv_relation", "tbillid", new QFilter("sbillid", "=", matchBill.getPkValue()).toArray())
                    .forEach(r -> ids.add(r.get("tbillid")));
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                item.getDynamicObjectCollection("confirmsubentryentity").stream().map(s -> s.get("redconfirmpk"))
                        .filter(id -> !ids.contains(id)).forEach(ids::add);
            }
            // A match bill with no ids gets an empty list without a load call.
            confirms.put(matchBill, ids.isEmpty() ? Collections.emptyList()
                    : java.util.Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"))));
        }
        return confirms;
    }

    /** 红字确认单列表 */
    public void refresh(AbstractFormPlugin plugin, String args) {
        // One row per confirmation, tagged with its match bill number. A match bill without
        // confirmations adds no row.
        List<Map<String, Object>> rows = new ArrayList<>();
        confirms(plugin).forEach((matchBill, list) -> list.forEach(confirm -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("matchbillno", matchBill.getString("billno"));
            for (String field : new String[]{"id", "number", "originalinvoiceno", "invoiceamount", "totaltax", "uploadstatus", "confirmstatus"}) {
                row.put(field, confirm.get(field));
            }
            rows.add(row);
        }));
        updateCustomControl(plugin, rows, "preview/negative/refresh");
    }

    private static List<Object> ids(AbstractFormPlugin plugin, java.util.function.Predicate<DynamicObject> filter) {
        List<Object> ids = new ArrayList<>();
        // Reloads all confirmations through confirms() and keeps the primary keys of those that
        // pass the filter.
        confirms(plugin).values().forEach(list -> list.stream().filter(filter).forEach(c -> ids.add(c.getPkValue())));
        return ids;
    }

    private void operate(AbstractFormPlugin plugin, String operation, List<Object> ids) {
        // An empty id list skips the operation but still refreshes. Each error or validation
        // message is shown as its own notification.
        if (!ids.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate(operation, "sim_red_confirm_bill", ids.toArray(), OperateOption.create());
            result.getAllErrorOrValidateInfo().forEach(error -> plugin.getView().showErrorNotification(error.getMessage()));
        }
        refresh(plugin, "{}");
    }

    public void uploadRedConfirm(AbstractFormPlugin plugin, String args) {
        // Only asks for confirmation; the submit itself runs in the overload below.
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("是否向税局申请未申请的红字确认单？", "AllEBillPreviewNegativeTabCustomEvent_0",
                "imc-sim-formplugin"), "confirm_apply");
    }

    /** 申请未申请的红字确认单（btn_submit） */
    public void uploadRedConfirm(AbstractFormPlugin plugin) {
        // Any uploadstatus other than "1", blank included, counts as not yet applied.
        operate(plugin, "btn_submit", ids(plugin, c -> !"1".equals(c.getString("uploadstatus"))));
    }

    public void revoke(AbstractFormPlugin plugin, String args) {
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("是否撤回已申请的红字确认单？", "AllEBillPreviewNegativeTabCustomEvent_1",
                "imc-sim-formplugin"), "revoke");
    }

    /** 撤回已申请的红字确认单（btn_revoke） */
    public void revokeRedConfirm(AbstractFormPlugin plugin) {
        // Only confirmations whose uploadstatus is "1" are revoked.
        operate(plugin, "btn_revoke", ids(plugin, c -> "1".equals(c.getString("uploadstatus"))));
    }

    public void refuse(AbstractFormPlugin plugin, String args) {
        // Only asks for confirmation; refuseRedConfirm does the work.
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("是否拒绝购方录入的红字确认单？", "AllEBillPreviewNegativeTabCustomEvent_2",
                "imc-sim-formplugin"), "refuse");
    }

    /** 拒绝购方录入待销方确认（03）的红字确认单：作废（06）并释放 */
    public void refuseRedConfirm(AbstractFormPlugin plugin) {
        // Only the three listed fields are loaded, changed and saved.
        DynamicObject[] confirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id,confirmstatus,occupystatus", new QFilter("id", "in",
                ids(plugin, c -> "03".equals(c.getString("confirmstatus")))).toArray());
        for (DynamicObject confirm : confirms) {
            confirm.set("confirmstatus", "06");
            confirm.set("occupystatus", "0");
        }
        SaveServiceHelper.save(confirms);
        refresh(plugin, "{}");
    }

    public void issue(AbstractFormPlugin plugin, String args) {
        // Only asks for confirmation; negativeIssue does the issuing.
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("是否按已确认的红字确认单开具红字发票？", "AllEBillPreviewNegativeTabCustomEvent_3",
                "imc-sim-formplugin"), "issue_negative");
    }

    /**
     * 冲红：每张无需确认（01）或双方已确认（04）的红字确认单开一张红字发票，回写原单据；其余的列为失败；转到结果页签
     */
    public void negativeIssue(AbstractFormPlugin plugin, String jqbh) {
        // Maps each match bill id (target) to its source bill id, so write-back lands on the
        // source bill.
        Map<Long, Long> billOfMatchBill = new LinkedHashMap<>();
        for (BillRelationDTO relation : AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(plugin)) {
            billOfMatchBill.put(relation.gettBillId(), relation.getsBillId());
        }
        List<Object> issued = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        confirms(plugin).forEach((matchBill, list) -> {
            for (DynamicObject confirm : list) {
                // A confirmation that already has its red invoice is not issued again.
                if (IssueStatusEnum.ok.getCode().equals(confirm.getString("issuestatus"))) {
                    continue;
                }
                String status = confirm.getString("confirmstatus");
                // Only status 01 or 04 can be issued. Others are listed as failures under their
                // billno, or under number when billno is empty.
                if (!"01".equals(status) && !"04".equals(status)) {
                    failed.add(String.format(ResManager.loadKDString("红字确认单%s未申请或未确认，不能开具红字发票", "AllEBillPreviewNegativeTabCustomEvent_4",
                            "imc-sim-formplugin"), confirm.getString("billno").isEmpty() ? confirm.getString("number") : confirm.getString("billno")));
                    continue;
                }
                // issueRed appends its own failures to the same list and returns null for them.
                DynamicObject invoice = issueRed(confirm, matchBill.getString("billno"), jqbh, failed);
                if (invoice != null) {
                    issued.add(invoice.getPkValue());
                    // The confirmation is marked issued and saved right after each success, so a
                    // later run skips it through the issuestatus check.
                    confirm.set("issuestatus", IssueStatusEnum.ok.getCode());
                    confirm.set("invoiceno", invoice.getString("invoiceno"));
                    SaveServiceHelper.update(new DynamicObject[]{confirm});
                    JSONObject relation = new JSONObject();
                    relation.put("amount", invoice.getBigDecimal("invoiceamount"));
                    relation.put("tax", invoice.getBigDecimal("totaltax"));
                    // Write-back gets one relation holding the new invoice's amount and tax.
                    BillPreviewTabCustomEvent.writeBack(billOfMatchBill.get(matchBill.getLong("id")), Collections.singletonList(relation), invoice);
                }
            }
        });
        // Cached ids feed the result tab's showDetail. The flag is "1" only when nothing failed.
        putPageCache(plugin, "redInvoiceIdPks", JSONArray.toJSONString(issued));
        putPageCache(plugin, "result/negative/showDetail", failed.isEmpty() ? "1" : "0");
        failed.forEach(plugin.getView()::showErrorNotification);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("issued", issued.size());
        result.put("failed", failed);
        updateCustomControl(plugin, result, "preview/negative/issue");
        // Moves to step 2 (result) of the negative flow.
        setCurrentDisplay(plugin, false, 2);
    }

    private static DynamicObject issueRed(DynamicObject confirm, String billNo, String jqbh, List<String> failed) {
        JSONObject request = new JSONObject();
        request.put("billno", billNo);
        // Header values are copied from the confirmation, and org is sent as its primary key when
        // it is a record.
        for (String field : new String[]{"invoicetype", "salertaxno", "salername", "buyertaxno", "buyername", "invoiceamount", "totaltax", "totalamount"}) {
            request.put(field, confirm.get(field));
        }
        request.put("orgid", confirm.get("org") instanceof DynamicObject ? ((DynamicObject) confirm.get("org")).getPkValue() : confirm.get("org"));
        request.put("issuetype", IssueType.RED_INVOICE.getTypeCode());
        request.put("infocode", confirm.getString("number"));
        request.put("blueinvoicecode", confirm.getString("originalinvoicecode"));
        request.put("blueinvoiceno", confirm.getString("originalinvoiceno"));
        request.put("jqbh", jqbh);
        JSONArray items = new JSONArray();
        for (DynamicObject line : confirm.getDynamicObjectCollection("items")) {
            JSONObject item = new JSONObject();
            for (String field : new String[]{"goodsname", "num", "unitprice", "amount", "taxrate", "tax", "taxamount"}) {
                // String values in numeric columns are turned into BigDecimal, so "-2" becomes -2.
                // goodsname and non-string values pass through unchanged.
                item.put(field, line.get(field) instanceof String && !"goodsname".equals(field) ? new BigDecimal(line.getString(field)) : line.get(field));
            }
            items.add(item);
        }
        request.put("items", items);
        JSONObject answer = IssueServiceHelper.issue(request);
        // Any errcode other than "0000" records "number:description" as a failure and returns
        // null.
        if (!"0000".equals(answer.getString("errcode"))) {
            failed.add(confirm.getString("number") + ":" + answer.getString("description"));
            return null;
        }
        JSONObject data = answer.getJSONObject("data");
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // Every request field except items becomes the same-named invoice property. Code, number
        // and issue time from the response are then set on top, and the status is set to "0".
        request.forEach((k, v) -> {
            if (!"items".equals(k)) {
                invoice.set(k, v);
            }
        });
        invoice.set("invoicecode", data.getString("invoicecode"));
        invoice.set("invoiceno", data.getString("invoiceno"));
        invoice.set("issuetime", data.getDate("issuetime"));
        invoice.set("invoicestatus", "0");
        // Each request item is copied key by key into a new invoice item row.
        for (Object one : items) {
            DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
            ((JSONObject) one).forEach(item::set);
        }
        // Saved before returning, so the caller gets a stored invoice.
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        return invoice;
    }
}
