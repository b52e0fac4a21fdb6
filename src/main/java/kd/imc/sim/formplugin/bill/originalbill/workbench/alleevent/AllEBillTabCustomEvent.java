package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 数电工作台单据页签：列出单据，选合并方案，下一步把正数单据合并拆分成待开发票、负数单据生成匹配单（sim_match_bill）
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    private static final String[] MATCH_HEAD = {"billno", "invoicetype", "buyername", "buyertaxno", "salername", "salertaxno",
            "redreason", "blueinvoicecode", "blueinvoiceno", "infocode"};
    private static final String[] MATCH_ITEM = {"goodsname", "goodscode", "specification", "unit", "num", "unitprice", "taxunitprice",
            "amount", "taxrate", "tax", "taxamount"};

    /** 单据列表：工作台参数 pks 的单据，分正数、负数 */
    public void queryBill(AbstractFormPlugin plugin, String args) {
        List<Object> pks = new ArrayList<>((List<?>) plugin.getView().getFormShowParameter().getCustomParams().get("pks"));
        JSONArray ids = new JSONArray();
        Map<String, List<Map<String, Object>>> bills = new LinkedHashMap<>();
        for (DynamicObject bill : BillSplitWorkBenchUtil.loadBills(pks)) {
            ids.add(bill.getString("id"));
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[]{"id", "billno", "buyername", "invoiceamount", "totaltax", "totalamount"}) {
                row.put(field, bill.get(field));
            }
            bills.computeIfAbsent(isNegative(bill) ? "negative" : "positive", k -> new ArrayList<>()).add(row);
        }
        putPageCache(plugin, "billIdList", ids.toJSONString());
        updateCustomControl(plugin, bills, "bill/queryBill");
    }

    private static boolean isNegative(DynamicObject bill) {
        return "-1".equals(bill.getString("billproperties"));
    }

    /** 选合并方案：参数 mergeRuleId（0 为不用） */
    public void changeMergeRule(AbstractFormPlugin plugin, String args) {
        putPageCache(plugin, "bill/changeMergeRule", JSONObject.parseObject(args).getString("mergeRuleId"));
    }

    /** 下一步：请控件发来合并（bill/mergebill） */
    public void nextStep(AbstractFormPlugin plugin) {
        updateCustomControl(plugin, null, "bill/nextStep");
    }

    public void mergebill(AbstractFormPlugin plugin, String args) {
        mergeBill(plugin, args);
    }

    /**
     * 合并：正数单据按所选合并方案合并、按拆分规则（参数 splitrule，默认单据的）拆成待开发票；负数单据各生成一张待匹配的匹配单
     */
    public void mergeBill(AbstractFormPlugin plugin, String param) {
        JSONObject json = JSONObject.parseObject(param == null || param.isEmpty() ? "{}" : param);
        DynamicObject[] bills = BillSplitWorkBenchUtil.loadBills(new ArrayList<>(AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin)));
        JSONArray positives = new JSONArray();
        List<DynamicObject> matchBills = new ArrayList<>();
        List<BillRelationDTO> relations = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!isNegative(bill)) {
                positives.add(bill.getString("id"));
                continue;
            }
            DynamicObject matchBill = newMatchBill(bill);
            matchBills.add(matchBill);
            relations.add(new BillRelationDTO(bill.getLong("id"), matchBill.getLong("id")));
        }
        if (!positives.isEmpty()) {
            JSONObject next = new JSONObject();
            next.put("billIds", positives);
            next.put("mergeBill", true);
            next.put("mergerule", getPageCacheVal(plugin, "bill/changeMergeRule"));
            next.put("splitrule", json.get("splitrule"));
            BillSplitWorkBenchUtil.processNextStep(plugin, next.toJSONString());
            JSONArray invoiceIds = new JSONArray();
            JSONObject invoiceList = JSONObject.parseObject(getPageCacheVal(plugin, "treatmentInvoiceList"));
            invoiceList.values().forEach(group -> ((JSONArray) group).forEach(invoice -> invoiceIds.add(((JSONObject) invoice).getString("id"))));
            putPageCache(plugin, "mergebillPks", invoiceIds.toJSONString());
        }
        if (!matchBills.isEmpty()) {
            SaveServiceHelper.save(matchBills.toArray(new DynamicObject[0]));
            matchBills.forEach(m -> AllEBillWorkbenchCacheHelper.putCacheMatchBill(plugin, m));
            putPageCache(plugin, "matchbillPks", JSON.toJSONString(matchBills.stream().map(m -> m.getString("id")).toArray()));
            AllEBillWorkbenchCacheHelper.putCacheMatchBillRelations(plugin, relations);
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("positive", positives.size());
        counts.put("negative", matchBills.size());
        updateCustomControl(plugin, counts, "bill/mergebill");
        setCurrentDisplay(plugin, !positives.isEmpty(), 0);
    }

    private static DynamicObject newMatchBill(DynamicObject bill) {
        DynamicObject matchBill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        matchBill.set("id", DBServiceHelper.genGlobalLongId());
        for (String field : MATCH_HEAD) {
            matchBill.set(field, bill.get(field));
        }
        matchBill.set("org", bill.get("orgid"));
        matchBill.set("applyamount", bill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax", bill.getBigDecimal("totaltax"));
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        matchBill.set("matchtarget", "0");
        matchBill.set("pushdownstatus", "0");
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            DynamicObject matchItem = matchBill.getDynamicObjectCollection("sim_original_bill_item").addNew();
            for (String field : MATCH_ITEM) {
                matchItem.set(field, item.get(field));
            }
            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        }
        return matchBill;
    }
}
