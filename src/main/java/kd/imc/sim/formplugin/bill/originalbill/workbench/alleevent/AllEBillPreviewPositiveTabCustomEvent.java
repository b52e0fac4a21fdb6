/*
 * Drives the positive preview tab of the all-electronic workbench. It renders the pending invoices
 * held in page cache. It then either issues them and moves to the result tab, or, when leaving,
 * stores them without issuing. Display index 0 is the processing tab, 1 is this preview and 2 is
 * the result.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 数电工作台正数预览页签：预览、开票或暂存待开发票
 */
public class AllEBillPreviewPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /** 预览：待开发票及合计 */
    public void queryPreview(AbstractFormPlugin plugin, String args) {
        // Parsing with Feature.OrderedField keeps the keys in cached order, so the preview lists
        // invoices in the order they were stored.
        BillSplitWorkBenchUtil.showPreview(plugin, JSONObject.parseObject(getPageCacheVal(plugin, "treatmentInvoiceList"), Feature.OrderedField));
        setCurrentDisplay(plugin, true, 1);
    }

    /** issue 为真时开具待开发票并转到结果页签，否则（退出时保存）暂存待开发票 */
    public void positiveIssue(AbstractFormPlugin plugin, boolean issue) {
        // Snapshots the current pending-invoice ids before either branch runs, so both issuing and
        // storing leave "save_mergebillPks" set.
        putPageCache(plugin, "save_mergebillPks", getPageCacheVal(plugin, "mergebillPks"));
        if (!issue) {
            // The save path sends an object whose "splitrule" is an empty array, so no split rule
            // is attached to the stored data.
            JSONObject jsonArs = new JSONObject();
            jsonArs.put("splitrule", new JSONArray());
            BillProcessTabUtil.saveInvoiceData(BillSplitWorkBenchUtil.json2Array(plugin, jsonArs));
            return;
        }
        // Issuing is delegated to BillPreviewTabCustomEvent with empty JSON arguments, and its
        // outcome is read back from the "preview/issue" control data below.
        new BillPreviewTabCustomEvent().issue(plugin, "{}");
        // Copies the issued ids into "invoiceIdPks", the key that getCacheInvoiceIdList reads for
        // blue invoices.
        putPageCache(plugin, "invoiceIdPks", getPageCacheVal(plugin, "invoiceIds"));
        JSONObject result = getControlData(plugin, "preview/issue");
        // "1" only when the "failed" array is empty. Two failures, for example, give "0".
        putPageCache(plugin, "result/positive/showDetail", result.getJSONArray("failed").isEmpty() ? "1" : "0");
        setCurrentDisplay(plugin, true, 2);
    }

    /** 上一步：回到正数处理页签 */
    public void positivePreStep(AbstractFormPlugin plugin, String itemKey) {
        setCurrentDisplay(plugin, true, 0);
    }
}
