/*
 * Starts splitting the bills into pending invoices. It first asks for confirmation when saved
 * workbench data already exists for the chosen bills, and it also reads organization ids from
 * cached bill JSON.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 工作台处理页签：按拆分规则把（合并后的）单据拆成待开发票
 */
public class BillProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 下一步：参数 splitrule 与单据页签的合并参数；单据有暂存的处理数据时先确认覆盖（isWorkBenchExsit） */
    public void processnext(AbstractFormPlugin plugin, String args) {
        // The merge parameters cached by the bill tab are the base, and keys in the event
        // arguments overwrite them.
        JSONObject json = JSONObject.parseObject(getPageCacheVal(plugin, "mergeParam") == null ? "{}" : getPageCacheVal(plugin, "mergeParam"));
        json.putAll(JSONObject.parseObject(args));
        // Uses pks when it is present, otherwise the ids cached when the bill list was queried.
        List<Object> ids = json.containsKey("pks") ? json.getJSONArray("pks") : JSON.parseArray(getPageCacheVal(plugin, "billIds"));
        json.put("pks", ids);
        if (QueryServiceHelper.exists("sim_bill_workbench", new QFilter("billid", "in", ids.stream().map(String::valueOf).toArray()).toArray())) {
            // The merged arguments are cached under the confirm callback id, so processing can
            // resume with them after the user agrees.
            putPageCache(plugin, "isWorkBenchExsit", json.toJSONString());
            ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("所选单据存在已保存的处理数据，继续将重新处理，是否继续？",
                    "BillProcessTabCustomEvent_0", "imc-sim-formplugin"), "isWorkBenchExsit");
            return;
        }
        billProcessNext(plugin, json);
    }

    public static void billProcessNext(AbstractFormPlugin plugin, Map<String, Object> args) {
        BillSplitWorkBenchUtil.processNextStep(plugin, JSON.toJSONString(args));
    }

    /** 单据 JSON 的组织 id（orgid 为 id 或含 id 的对象） */
    public static long getCacheBillOrgId(JSONObject billJson) {
        Object org = billJson.get("orgid");
        // Example: orgid given as 100 or as {"id":100} gives 100 either way.
        return DynamicObjectUtil.getDynamicObjectLongValue(org instanceof JSONObject ? ((JSONObject) org).get("id") : org);
    }
}
