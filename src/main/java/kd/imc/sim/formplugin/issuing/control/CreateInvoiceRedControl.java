/*
 * Builds a red invoice from a blue one. bindInvoice loads the blue invoice's head and items; then
 * the issue type becomes red, the original code, number and key are recorded, and the cached items
 * are negated and resent to the control. Finally the head fields are locked.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * 蓝票红冲：页面取蓝票，开票类型为红票，明细为蓝票明细的负数
 */
public class CreateInvoiceRedControl {

    public static void initRedInvoice(AbstractFormPlugin plugin, Object blueInvoiceId) {
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueInvoiceId, "sim_vatinvoice");
        if (blue == null) {
            throw new KDBizException(ResManager.loadKDString("蓝票不存在", "CreateInvoiceRedControl_0", "imc-sim-formplugin"));
        }
        CreateInvoiceControl.bindInvoice(plugin, blue);
        // bindInvoice resets the flag to empty, so it is set again before the issuetype change and
        // left set.
        plugin.getPageCache().put("has_change_issue_type", "yes");
        plugin.getModel().setValue("issuetype", IssueType.RED_INVOICE.getTypeCode());
        plugin.getModel().setValue("originalinvoicecode", blue.getString("invoicecode"));
        plugin.getModel().setValue("originalinvoiceno", blue.getString("invoiceno"));
        plugin.getPageCache().put("originInvoice", String.valueOf(blue.getPkValue()));
        JSONArray items = JSONArray.parseArray(plugin.getPageCache().get("issueItemData"));
        for (Object item : items) {
            JSONObject line = (JSONObject) item;
            // Only quantity, amount and tax flip sign, e.g. 100.00 becomes -100.00; unit price and
            // rate stay positive, and null values are skipped.
            for (String field : new String[]{"num", "amount", "tax"}) {
                if (line.get(field) != null) {
                    line.put(field, line.getBigDecimal(field).negate());
                }
            }
        }
        plugin.getPageCache().put("issueItemData", items.toJSONString());
        // This second init event replaces the positive items that bindInvoice sent.
        CreateInvoiceCustomViewControl.initCustomViewData(plugin, (String) plugin.getModel().getValue("hsbz"),
                (String) plugin.getModel().getValue("taxedtype"), items);
        plugin.getView().setEnable(Boolean.FALSE, ViewBuildInvoiceHelper.HEAD_FIELDS);
    }
}
