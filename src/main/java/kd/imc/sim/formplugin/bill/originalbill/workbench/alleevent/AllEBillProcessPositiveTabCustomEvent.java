/*
 * Handles two events of the positive-bill tab: one sends the invoice groups cached under
 * treatmentInvoiceList to the custom control, and one re-splits the cached billIds under a new
 * split rule through AllEBillTabCustomEvent.splitPositiveBills.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数电工作台正数处理页签：合并拆分后的待开发票，可换拆分规则
 */
public class AllEBillProcessPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /** 待开发票发回控件 */
    public void queryPositiveBill(AbstractFormPlugin plugin, String args) {
        String cached = getPageCacheVal(plugin, "treatmentInvoiceList");
        // OrderedField keeps the cached group order; a missing cache entry sends null instead of a
        // parsed object.
        updateCustomControl(plugin, cached == null ? null : JSONObject.parseObject(cached, Feature.OrderedField), eventName);
    }

    /** 换拆分规则：参数 splitrule，合并时的正数单据（billIds）重新合并拆分；负数单据的匹配单不再生成 */
    public void changeSplitRule(AbstractFormPlugin plugin, String args) {
        // args must be a JSON object; a splitrule absent from it is passed on as null.
        AllEBillTabCustomEvent.splitPositiveBills(plugin, JSON.parseArray(getPageCacheVal(plugin, "billIds")),
                JSONObject.parseObject(args).get("splitrule"));
    }
}
