/*
 * Issues one invoice per selected bill through IssueServiceHelper and records the result. For each
 * bill, request builds a JSON payload from the header fields, totals, device parameters and detail
 * rows. A reply whose errcode is not 0000 shows an error and the loop moves on to the next bill.
 * On success, saveInvoice saves the invoice and a bill-to-invoice relation, and writeBack marks
 * the bill and its rows as fully invoiced. Each bill is handled on its own, so a failure on one
 * does not undo the bills already issued.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.IssueServiceHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 一键开票：按所选设备开具单据的发票，生成发票（sim_vatinvoice）及单据与发票的关联（sim_bill_inv_relation），回写单据的开票信息
 */
public class OriginalBillPluginIssueControl {

    /**
     * Used both to build the request and to fill the saved invoice, so a field added here is sent
     * and stored alike.
     */
    private static final String[] HEAD_FIELDS = {"orgid", "invoicetype", "iselepaper", "specialtype", "hsbz", "buyername", "buyertaxno",
            "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "salername", "salertaxno", "saleraddr", "salerbank", "drawer", "payee",
            "reviewer", "invoiceremark", "infocode", "blueinvoicecode", "blueinvoiceno"};
    /**
     * Row fields shared in the same way by the request rows and the saved invoice rows.
     */
    private static final String[] ITEM_FIELDS = {"rowtype", "goodsname", "goodscode", "specification", "unit", "num", "unitprice",
            "taxunitprice", "amount", "taxrate", "tax", "taxamount"};

    /** 批量操作的单据须发票种类和单据性质都相同 */
    public static void checkOnlyType(DynamicObject[] bills) {
        // Each bill is keyed by invoice type and bill property joined with "|". More than one
        // distinct key throws, so an empty or single-bill array always passes.
        if (Arrays.stream(bills).map(b -> b.getString("invoicetype") + "|" + b.getString("billproperties")).distinct().count() > 1) {
            throw new KDBizException(ResManager.loadKDString("必须相同的单据性质和发票种类才能批量操作", "OriginalBillPluginIssueControl_0",
                    "imc-sim-formplugin"));
        }
    }

    /**
     * 开具单据的发票：params 为选择设备界面的返回（jqbh、terminalNo、account 等）；每张单据开一张发票，失败的单据提示原因
     */
    public static void issuePush(AbstractFormPlugin plugin, Object[] billIds, Map<String, Object> params) {
        DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(billIds);
        List<String> issued = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Each bill is sent in its own call. The error notification shows the bill number and
            // the reply's description.
            JSONObject answer = IssueServiceHelper.issue(request(bill, params));
            if (!"0000".equals(answer.getString("errcode"))) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("单据%1$s开票失败：%2$s",
                        "OriginalBillPluginIssueControl_1", "imc-sim-formplugin"), bill.getString("billno"), answer.getString("description")));
                continue;
            }
            // The saved invoice takes its totals and rows from the reply data, not from the bill.
            DynamicObject invoice = saveInvoice(bill, params, answer.getJSONObject("data"));
            writeBack(bill, invoice);
            issued.add(invoice.getString("invoiceno"));
        }
        if (!issued.isEmpty()) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("开票成功，发票号码：%s",
                    "OriginalBillPluginIssueControl_2", "imc-sim-formplugin"), String.join(",", issued)));
            // A form view is refreshed to show the written-back values. A list view is not
            // refreshed.
            if (!(plugin.getView() instanceof IListView)) {
                plugin.getView().invokeOperation("refresh");
            }
        }
    }

    private static JSONObject request(DynamicObject bill, Map<String, Object> params) {
        JSONObject request = new JSONObject();
        for (String field : HEAD_FIELDS) {
            // Reference fields are sent as their primary key. Plain fields are sent as they are.
            request.put(field, bill.get(field) instanceof DynamicObject ? ((DynamicObject) bill.get(field)).getPkValue() : bill.get(field));
        }
        request.put("billno", bill.getString("billno"));
        // A bill property of -1 selects the red issue type. Any other value issues a blue invoice.
        request.put("issuetype", "-1".equals(bill.getString("billproperties")) ? IssueType.RED_INVOICE.getTypeCode() : IssueType.BLUE_INVOICE.getTypeCode());
        // A jqbh given in params wins. The bill's own jqbh is used only when params has none.
        request.put("jqbh", params.get("jqbh") == null ? bill.getString("jqbh") : params.get("jqbh"));
        request.put("terminalno", params.get("terminalNo"));
        request.put("account", params.get("account"));
        request.put("invoiceamount", bill.getBigDecimal("invoiceamount"));
        request.put("totaltax", bill.getBigDecimal("totaltax"));
        request.put("totalamount", bill.getBigDecimal("totalamount"));
        JSONArray items = new JSONArray();
        for (DynamicObject item : bill.getDynamicObjectCollection(OriginalBillPluginControl.ITEM)) {
            JSONObject line = new JSONObject();
            for (String field : ITEM_FIELDS) {
                line.put(field, item.get(field));
            }
            items.add(line);
        }
        request.put("items", items);
        return request;
    }

    private static DynamicObject saveInvoice(DynamicObject bill, Map<String, Object> params, JSONObject data) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : HEAD_FIELDS) {
            invoice.set(field, bill.get(field));
        }
        for (String field : new String[]{"invoicecode", "invoiceno", "issuetype", "jqbh", "terminalno"}) {
            invoice.set(field, data.getString(field));
        }
        invoice.set("issuetime", data.getDate("issuetime"));
        invoice.set("invoicestatus", "0");
        invoice.set("billno", bill.getString("billno"));
        invoice.set("invoiceamount", data.getBigDecimal("invoiceamount"));
        invoice.set("totaltax", data.getBigDecimal("totaltax"));
        invoice.set("totalamount", data.getBigDecimal("totalamount"));
        // Numeric values in the reply rows are read as BigDecimal, so JSON integers and doubles
        // fit the decimal fields. Other values are stored as they are.
        for (Object one : data.getJSONArray("items")) {
            JSONObject line = (JSONObject) one;
            DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
            for (String field : ITEM_FIELDS) {
                item.set(field, line.get(field) instanceof Number ? line.getBigDecimal(field) : line.get(field));
            }
        }
        // The remaining red amount is set on the invoice before it is saved, so the first save
        // already carries it.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        // The relation is saved after the invoice and links the bill (sbillid) to the invoice
        // (tbillid) by primary key.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
        relation.set("sbillid", bill.getPkValue());
        relation.set("tbillid", invoice.getPkValue());
        relation.set("isdelete", "N");
        SaveServiceHelper.save(new DynamicObject[]{relation});
        return invoice;
    }

    /** 单据记下发票的代码、号码、时间和已开金额，开票结束（validstate 2），明细剩余可开为零 */
    private static void writeBack(DynamicObject bill, DynamicObject invoice) {
        bill.set("invoicecode", invoice.getString("invoicecode"));
        bill.set("invoiceno", invoice.getString("invoiceno"));
        bill.set("issuetime", invoice.getDate("issuetime"));
        bill.set("invoicestatus", "0");
        bill.set("invoicedamount", invoice.getBigDecimal("invoiceamount"));
        bill.set("invoicedtax", invoice.getBigDecimal("totaltax"));
        bill.set("invoicedtotalamount", invoice.getBigDecimal("totalamount"));
        bill.set("surplusamount", BigDecimal.ZERO);
        bill.set("surplustax", BigDecimal.ZERO);
        bill.set("validstate", "2");
        for (DynamicObject item : bill.getDynamicObjectCollection(OriginalBillPluginControl.ITEM)) {
            item.set("issuedamount", item.getBigDecimal("amount"));
            item.set("issuedtax", item.getBigDecimal("tax"));
            item.set("issuedtotaltaxamount", item.getBigDecimal("taxamount"));
            item.set("remainvalidnum", BigDecimal.ZERO);
            item.set("remainvalidamount", BigDecimal.ZERO);
            item.set("remainvalidtax", BigDecimal.ZERO);
        }
        // The bill is updated before any red confirmation bill is touched.
        SaveServiceHelper.update(new DynamicObject[]{bill});
        // Only a red bill (property -1) with an info code on its invoice marks the confirmation
        // bills with that number as occupied ("1").
        if (!invoice.getString("infocode").isEmpty() && "-1".equals(bill.getString("billproperties"))) {
            DynamicObject[] confirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "occupystatus",
                    new QFilter("number", "=", invoice.getString("infocode")).toArray());
            Arrays.stream(confirms).forEach(c -> c.set("occupystatus", "1"));
            SaveServiceHelper.update(confirms);
        }
    }
}
