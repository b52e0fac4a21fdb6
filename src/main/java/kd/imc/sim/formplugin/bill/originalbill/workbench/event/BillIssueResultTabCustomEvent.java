/*
 * Builds the issue-result list from the invoice ids that the preview tab's issue step caches under
 * invoiceIds. It loads each invoice and returns summary rows to the control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作台开票结果页签
 */
public class BillIssueResultTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 本次开具的发票及明细 */
    public void showDetail(AbstractFormPlugin plugin, String args) {
        String ids = getPageCacheVal(plugin, "invoiceIds");
        // When no ids are cached, an empty id array is passed to details instead of null.
        updateCustomControl(plugin, details(ids == null ? new Object[0] : JSONArray.parseArray(ids).toArray()), "issue/showDetail");
    }

    /** 发票的代码、号码、购方、金额与明细行数 */
    public static List<Map<String, Object>> details(Object[] pks) {
        List<Map<String, Object>> invoices = new ArrayList<>();
        // Rows follow the order that load returns, not the order of pks; only the listed fields
        // and the item ids are loaded.
        for (DynamicObject invoice : BusinessDataServiceHelper.load("sim_vatinvoice", "id,billno,invoicecode,invoiceno,buyername,invoiceamount,totaltax,totalamount,items.id", new QFilter("id", "in", pks).toArray())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[]{"billno", "invoicecode", "invoiceno", "buyername", "invoiceamount", "totaltax", "totalamount"}) {
                row.put(field, invoice.get(field));
            }
            // Only the line count is sent, not the lines themselves.
            row.put("itemcount", invoice.getDynamicObjectCollection("items").size());
            invoices.add(row);
        }
        return invoices;
    }
}
