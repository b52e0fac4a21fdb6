/*
 * Converts service responses whose JSON keys already match sim_vatinvoice field names into new
 * records by copying the listed header and item fields one to one. invoiceExist refreshes issue
 * time and status, both on these new records and on existing ones.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 同步发票：乐企服务器返回的发票（字段与销项发票同名，明细在 items）转成销项发票，已有发票更新状态
 */
public class InvoiceSyncResponseControl {

    /**
     * These arrays are both the JSON keys read and the entity fields set, so a name added here
     * must exist on both sides.
     */
    private static final String[] HEAD = {"invoicecode", "invoiceno", "invoicetype", "issuetype", "buyername", "buyertaxno",
        "salername", "salertaxno", "invoiceamount", "totaltax", "totalamount", "remark"};
    private static final String[] ITEM = {"seq", "goodsname", "specification", "unit", "num", "unitprice", "amount", "taxrate",
        "tax", "taxamount", "rowtype"};

    public static DynamicObject transObj(JSONObject resultObj) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : HEAD) {
            invoice.set(field, resultObj.get(field));
        }
        invoiceExist(resultObj, invoice);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        JSONArray lines = resultObj.getJSONArray("items");
        // An absent items array gives no lines; lines keep the seq they arrive with rather than
        // being renumbered.
        for (int i = 0; lines != null && i < lines.size(); i++) {
            DynamicObject item = items.addNew();
            for (String field : ITEM) {
                item.set(field, lines.getJSONObject(i).get(field));
            }
        }
        return invoice;
    }

    public static void invoiceExist(JSONObject resultObj, DynamicObject invoice) {
        invoice.set("issuetime", DateUtils.handleDate(resultObj.getString("issuetime")));
        // The status is copied as sent, with no transInvoiceStatus translation.
        invoice.set("invoicestatus", resultObj.getString("invoicestatus"));
    }
}
