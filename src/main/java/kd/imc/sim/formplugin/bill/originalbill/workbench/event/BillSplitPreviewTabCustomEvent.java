/*
 * Adds saving of processed preview data to the split workbench's preview tab; issuing is inherited
 * from the preview tab.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 拆分工作台预览页签：开票同工作台，另可保存处理数据
 */
public class BillSplitPreviewTabCustomEvent extends BillPreviewTabCustomEvent {

    /** 保存处理数据：参数 previewDataSave（默认是）；同一时间只保存一次，确认（data_save）后保存 */
    public void save_data(AbstractFormPlugin plugin, String args) {
        // The being_save_bill flag rejects a second save while one is pending, until the flag is
        // removed.
        if (getPageCacheVal(plugin, "being_save_bill") != null) {
            throw new KDBizException(ResManager.loadKDString("数据正在保存中，请稍后", "BillSplitPreviewTabCustomEvent_0", "imc-sim-formplugin"));
        }
        if (getPageCacheVal(plugin, "treatmentInvoiceList") == null) {
            throw new KDBizException(ResManager.loadKDString("没有待开发票，请先处理单据", "BillSplitPreviewTabCustomEvent_1", "imc-sim-formplugin"));
        }
        // Set only after both checks pass, so a rejected request does not block later ones.
        putPageCache(plugin, "being_save_bill", "1");
        JSONObject json = JSONObject.parseObject(args);
        JSONObject jsonArs = new JSONObject();
        JSONArray bills = new JSONArray();
        for (DynamicObject bill : BillSplitWorkBenchUtil.loadBills(JSONArray.parseArray(getPageCacheVal(plugin, "billIds")))) {
            JSONObject row = new JSONObject();
            row.put("billid", bill.getString("id"));
            row.put("billno", bill.getString("billno"));
            bills.add(row);
        }
        jsonArs.put("treatmentShowBillList", bills);
        // previewDataSave defaults to true when absent; an explicit false is kept.
        jsonArs.put("previewDataSave", !json.containsKey("previewDataSave") || json.getBooleanValue("previewDataSave"));
        JSONArray splitRule = new JSONArray();
        // The cached split rule, which may be null, is wrapped in a one-element array.
        splitRule.add(getPageCacheVal(plugin, "splitrule"));
        jsonArs.put("splitrule", splitRule);
        // Arguments are cached for the data_save confirm callback, which performs the save.
        putPageCache(plugin, "saveDataJsonArs", jsonArs.toJSONString());
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("保存后单据原有的处理数据将被覆盖，是否保存？",
                "BillSplitPreviewTabCustomEvent_2", "imc-sim-formplugin"), "data_save");
    }
}
