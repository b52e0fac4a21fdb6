/*
 * Issues the pending invoices held in the page cache and writes the results back to the source
 * bills. issue reads treatmentInvoiceList and invRelations, which earlier steps cache, builds one
 * request per invoice from HEAD and ITEM, and calls the issuing service. Each success is saved as
 * a sim_vatinvoice record, and writeBack then links it to its source bills and adds the issued
 * amounts to them. Failed invoices stay cached so they can be retried.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.IssueServiceHelper;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 工作台预览页签：开具预览中的待开发票
 */
public class BillPreviewTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * Header fields are copied from the cached invoice into the request, then from the request
     * into the saved record; a field not listed here reaches neither.
     */
    private static final String[] HEAD = {"orgid", "invoicetype", "iselepaper", "specialtype", "hsbz", "buyername", "buyertaxno",
            "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "salername", "salertaxno", "saleraddr", "salerbank", "drawer", "payee",
            "reviewer", "invoiceremark", "infocode", "blueinvoicecode", "blueinvoiceno", "billno"};
    /**
     * The line id is not sent, so relations are matched later against the cached invoice, not the
     * request.
     */
    private static final String[] ITEM = {"rowtype", "goodsname", "goodscode", "specification", "unit", "num", "unitprice",
            "taxunitprice", "amount", "taxrate", "tax", "taxamount"};

    /** 保存参数中处理过的单据编号 */
    public static List<String> getBillNoList(JSONObject jsonArs) {
        // A missing treatmentShowBillList yields an empty list rather than an error.
        List<String> billNos = new ArrayList<>();
        JSONArray bills = jsonArs.getJSONArray("treatmentShowBillList");
        for (int i = 0; bills != null && i < bills.size(); i++) {
            billNos.add(bills.getJSONObject(i).getString("billno"));
        }
        return billNos;
    }

    /**
     * 开票：预览中的每张发票经开票服务开具（参数 jqbh 可指定设备），生成发票（sim_vatinvoice）、单据与发票的关联，
     * 按明细关系回写单据的已开金额；结果发回控件并转到开票结果页签
     */
    public void issue(AbstractFormPlugin plugin, String args) {
        // customEvent turns this business exception into an error notice and a failure reply to
        // the control.
        String cached = getPageCacheVal(plugin, "treatmentInvoiceList");
        if (cached == null) {
            throw new KDBizException(ResManager.loadKDString("没有待开具的发票，请先处理单据", "BillPreviewTabCustomEvent_0", "imc-sim-formplugin"));
        }
        // Each key groups invoices, and the same key selects that group's relation array in
        // invRelations. Ordered parsing keeps the issuing order stable.
        JSONObject invoiceList = JSONObject.parseObject(cached, com.alibaba.fastjson.parser.Feature.OrderedField);
        JSONObject relations = JSONObject.parseObject(getPageCacheVal(plugin, "invRelations"));
        // A jqbh argument overrides the device of every invoice; without it, each invoice uses its
        // own.
        String jqbh = JSONObject.parseObject(args).getString("jqbh");
        List<Map<String, Object>> issued = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        JSONArray invoiceIds = new JSONArray();
        for (String key : invoiceList.keySet()) {
            // Loops over a copy, because each successful invoice is removed from the cached array
            // inside the loop.
            for (Object one : new ArrayList<>(invoiceList.getJSONArray(key))) {
                JSONObject invoice = (JSONObject) one;
                JSONObject request = new JSONObject();
                for (String field : HEAD) {
                    request.put(field, invoice.get(field));
                }
                request.put("jqbh", jqbh == null ? invoice.getString("jqbh") : jqbh);
                // A billproperties value of -1 issues a red invoice; any other value issues blue.
                request.put("issuetype", "-1".equals(invoice.getString("billproperties")) ? IssueType.RED_INVOICE.getTypeCode()
                        : IssueType.BLUE_INVOICE.getTypeCode());
                JSONArray items = new JSONArray();
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal tax = BigDecimal.ZERO;
                for (Object line : invoice.getJSONArray("items")) {
                    JSONObject item = new JSONObject();
                    for (String field : ITEM) {
                        item.put(field, ((JSONObject) line).get(field));
                    }
                    items.add(item);
                    // Header totals come from the copied lines. Example: lines of 100 and 50 with
                    // taxes of 13 and 6.5 give 150, 19.5 and a total of 169.5.
                    amount = amount.add(item.getBigDecimal("amount"));
                    tax = tax.add(item.getBigDecimal("tax"));
                }
                request.put("items", items);
                request.put("invoiceamount", amount);
                request.put("totaltax", tax);
                request.put("totalamount", amount.add(tax));
                JSONObject answer = IssueServiceHelper.issue(request);
                // Only errcode 0000 counts as success. Other answers are recorded as
                // billno:description, and the invoice stays pending.
                if (!"0000".equals(answer.getString("errcode"))) {
                    failed.add(invoice.getString("billno") + ":" + answer.getString("description"));
                    continue;
                }
                // An invoice leaves the pending list only after its record and write-backs have
                // been saved.
                DynamicObject saved = save(request, answer.getJSONObject("data"), invoice, relations.getJSONArray(key));
                invoiceList.getJSONArray(key).remove(one);
                invoiceIds.add(saved.getPkValue());
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : new String[]{"billno", "invoicecode", "invoiceno", "invoiceamount", "totaltax", "totalamount"}) {
                    row.put(field, saved.get(field));
                }
                issued.add(row);
            }
        }
        // Runs once after all invoices, for every cached bill id, whether or not any issue failed.
        BillHelper.clearWorkbench(JSONArray.parseArray(getPageCacheVal(plugin, "billIds")).toArray());
        // Only the invoices that failed stay pending, so a retry (e.g. on another device) issues just those.
        invoiceList.values().removeIf(list -> ((JSONArray) list).isEmpty());
        if (invoiceList.isEmpty()) {
            plugin.getView().getPageCache().remove("treatmentInvoiceList");
        } else {
            putPageCache(plugin, "treatmentInvoiceList", invoiceList.toJSONString());
        }
        // Replaces the cached ids rather than adding to them, so the result tab lists only this
        // run's invoices.
        putPageCache(plugin, "invoiceIds", invoiceIds.toJSONString());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("issued", issued);
        result.put("failed", failed);
        // Each failure gets its own error notice. The control always receives both lists, even
        // when nothing was issued.
        if (!issued.isEmpty()) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("开票成功%s张", "BillPreviewTabCustomEvent_1",
                    "imc-sim-formplugin"), issued.size()));
        }
        failed.forEach(plugin.getView()::showErrorNotification);
        updateCustomControl(plugin, result, "preview/issue");
    }

    /**
     * Code, number, issue type, device, time and totals come from the service response; the other
     * header fields come from the request.
     */
    private static DynamicObject save(JSONObject request, JSONObject data, JSONObject invoice, JSONArray relations) {
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : HEAD) {
            saved.set(field, request.get(field));
        }
        for (String field : new String[]{"invoicecode", "invoiceno", "issuetype", "jqbh"}) {
            saved.set(field, data.getString(field));
        }
        saved.set("issuetime", data.getDate("issuetime"));
        saved.set("invoicestatus", "0");
        saved.set("invoiceamount", data.getBigDecimal("invoiceamount"));
        saved.set("totaltax", data.getBigDecimal("totaltax"));
        saved.set("totalamount", data.getBigDecimal("totalamount"));
        for (Object line : request.getJSONArray("items")) {
            // Every key of a request line is copied, so only ITEM fields reach the saved line.
            DynamicObject item = saved.getDynamicObjectCollection("items").addNew();
            ((JSONObject) line).forEach(item::set);
        }
        // Called before the save, so whatever it sets on the invoice is saved with it.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(saved);
        SaveServiceHelper.save(new DynamicObject[]{saved});
        Set<String> itemIds = new LinkedHashSet<>();
        // Ids of this invoice's cached lines. Relations whose tdetailid is among them belong to
        // this invoice.
        invoice.getJSONArray("items").forEach(item -> itemIds.add(((JSONObject) item).getString("id")));
        Map<Long, List<JSONObject>> byBill = new LinkedHashMap<>();
        for (Object one : relations) {
            JSONObject relation = (JSONObject) one;
            if (itemIds.contains(relation.getString("tdetailid"))) {
                // Groups the matching relations by source bill. Each bill then gets one link and
                // one update; an invoice drawn from two bills causes two writeBack calls.
                byBill.computeIfAbsent(relation.getLong("sbillid"), k -> new ArrayList<>()).add(relation);
            }
        }
        byBill.forEach((billId, billRelations) -> writeBack(billId, billRelations, saved));
        return saved;
    }

    /** 单据与发票关联（sim_bill_inv_relation），明细与表头按关系加上已开金额、减去剩余可开 */
    public static void writeBack(Long billId, List<JSONObject> relations, DynamicObject invoice) {
        // Saves one link record per call, with isdelete N, before the bill is changed.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
        relation.set("sbillid", billId);
        relation.set("tbillid", invoice.getPkValue());
        relation.set("isdelete", "N");
        SaveServiceHelper.save(new DynamicObject[]{relation});
        // Loads the bill from storage, so the increments apply to its saved totals.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "sim_original_bill");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (JSONObject one : relations) {
            amount = amount.add(one.getBigDecimal("amount"));
            tax = tax.add(one.getBigDecimal("tax"));
            // Each relation updates the line whose id equals its sdetailid, and the derived fields
            // are recomputed from the new issued values. Example: a line amount of 100 with 40
            // issued, plus a relation of 60, gives 100 issued and 0 remaining.
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                if (item.getString("id").equals(one.getString("sdetailid"))) {
                    item.set("issuedamount", item.getBigDecimal("issuedamount").add(one.getBigDecimal("amount")));
                    item.set("issuedtax", item.getBigDecimal("issuedtax").add(one.getBigDecimal("tax")));
                    item.set("issuedtotaltaxamount", item.getBigDecimal("issuedamount").add(item.getBigDecimal("issuedtax")));
                    item.set("remainvalidamount", item.getBigDecimal("amount").subtract(item.getBigDecimal("issuedamount")));
                    item.set("remainvalidtax", item.getBigDecimal("tax").subtract(item.getBigDecimal("issuedtax")));
                }
            }
        }
        // The header adds the sums of all relations, even those whose sdetailid matched no line.
        bill.set("invoicedamount", bill.getBigDecimal("invoicedamount").add(amount));
        bill.set("invoicedtax", bill.getBigDecimal("invoicedtax").add(tax));
        bill.set("invoicedtotalamount", bill.getBigDecimal("invoicedamount").add(bill.getBigDecimal("invoicedtax")));
        bill.set("surplusamount", bill.getBigDecimal("invoiceamount").subtract(bill.getBigDecimal("invoicedamount")));
        bill.set("surplustax", bill.getBigDecimal("totaltax").subtract(bill.getBigDecimal("invoicedtax")));
        // State is 2 when no amount remains, else 1. Example: an invoice amount of 150 with 150
        // invoiced gives surplus 0 and state 2.
        bill.set("validstate", bill.getBigDecimal("surplusamount").signum() == 0 ? "2" : "1");
        // Invoice numbers accumulate separated by commas: issuing 0001 and then 0002 gives
        // "0001,0002".
        bill.set("invoiceno", bill.getString("invoiceno").isEmpty() ? invoice.getString("invoiceno")
                : bill.getString("invoiceno") + "," + invoice.getString("invoiceno"));
        SaveServiceHelper.update(new DynamicObject[]{bill});
    }
}
