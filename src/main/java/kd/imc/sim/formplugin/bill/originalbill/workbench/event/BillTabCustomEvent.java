/*
 * Feeds the workbench's bill tab. queryBill loads the bills passed to the form and caches their
 * ids and organization for later tabs. mergebill groups the chosen bills and caches its arguments,
 * which the processing tab uses as the base of its own.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 工作台单据页签：列出打开工作台的单据（bill/queryBill），按合并规则合并所选单据（bill/mergebill）
 */
public class BillTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 单据列表：工作台参数 pks 的单据，缓存单据 id 与当前组织 */
    public void queryBill(AbstractFormPlugin plugin, String args) {
        // pks comes from the form's custom parameters, must be a list, and is copied before
        // loading.
        List<Object> pks = new ArrayList<>((List<?>) plugin.getView().getFormShowParameter().getCustomParams().get("pks"));
        DynamicObject[] bills = BillSplitWorkBenchUtil.loadBills(pks);
        JSONArray ids = new JSONArray();
        List<Map<String, Object>> rows = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getString("id"));
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[]{"id", "billno", "invoicetype", "buyername", "invoiceamount", "totaltax", "totalamount"}) {
                row.put(field, bill.get(field));
            }
            row.put("itemcount", bill.getDynamicObjectCollection("sim_original_bill_item").size());
            rows.add(row);
        }
        putPageCache(plugin, "billIds", ids.toJSONString());
        // The organization is taken from the first loaded bill only; with no bills, nothing is
        // cached.
        if (bills.length > 0) {
            putPageCache(plugin, "currentOrg", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"))));
        }
        updateCustomControl(plugin, rows, "bill/queryBill");
    }

    /** 合并：参数 pks（单据 id）、isMergeBill（按合并规则合并，否则每张单据各成一组）；分组发回控件，参数留给下一步 */
    public void mergebill(AbstractFormPlugin plugin, String args) {
        JSONObject json = JSONObject.parseObject(args);
        DynamicObject[] bills = BillSplitWorkBenchUtil.loadBills(json.getJSONArray("pks"));
        List<Map<String, Object>> groups = new ArrayList<>();
        for (List<DynamicObject> group : BillSplitWorkBenchUtil.group(bills, json.getBooleanValue("isMergeBill"))) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Each group reports its bill numbers and the sum of their totals. Example: totals of
            // 113 and 56.5 in one group give 169.5.
            row.put("billNos", group.stream().map(b -> b.getString("billno")).toArray());
            row.put("totalamount", group.stream().map(b -> b.getBigDecimal("totalamount")).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add));
            groups.add(row);
        }
        // The raw arguments are cached as mergeParam, which processnext uses as its base.
        putPageCache(plugin, "mergeParam", args);
        updateCustomControl(plugin, groups, "bill/mergebill");
    }
}
