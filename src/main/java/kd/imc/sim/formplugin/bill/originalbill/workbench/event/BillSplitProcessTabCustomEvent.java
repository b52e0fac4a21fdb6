/*
 * Handles the split workbench's processing tab: checking zero-rate lines before splitting,
 * preparing the discount assignment, previewing again after discounts, and opening the goods list.
 * Handlers that need confirmation cache their input under the confirm callback id and return, so
 * the work continues in that callback. discount and nextstepcheck work on the pending invoice list
 * and the relations that earlier steps cached.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 拆分工作台处理页签：拆分、指定折扣、查询商品
 */
public class BillSplitProcessTabCustomEvent extends BillProcessTabCustomEvent {

    /**
     * 下一步：参数 billIds、mergeBill、splitrule；零税率明细未选零税率标识时先确认（process/nextStep）
     */
    public void processnextstep(AbstractFormPlugin plugin, String args) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : BillSplitWorkBenchUtil.loadBills(JSONObject.parseObject(args).getJSONArray("billIds"))) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // A bill is listed once, at its first line with a zero rate and a blank zero-tax
                // mark. A rate of 0.00 with an empty mark matches; a rate of 0.06 does not.
                if (item.getBigDecimal("taxrate").signum() == 0 && StringUtils.isBlank(item.getString("zerotaxmark"))) {
                    billNos.add(bill.getString("billno"));
                    break;
                }
            }
        }
        if (!billNos.isEmpty()) {
            // The original arguments are cached under the callback id, so the step can continue
            // after confirmation.
            putPageCache(plugin, "process/nextStep", args);
            ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString("单据%s存在未选零税率标识的零税率明细，是否继续？",
                    "BillSplitProcessTabCustomEvent_0", "imc-sim-formplugin"), String.join("、", billNos)), "process/nextStep");
            return;
        }
        BillSplitWorkBenchUtil.processNextStep(plugin, args);
    }

    /** 指定折扣：有负数行的待开发票，先提示（sim_process_discounttip），确认后打开指定折扣 */
    public void discount(AbstractFormPlugin plugin, String args) {
        String cached = getPageCacheVal(plugin, "treatmentInvoiceList");
        // With no cached list an empty object is used, which then fails the negative-line check.
        JSONObject invoiceList = JSONObject.parseObject(cached == null ? "{}" : cached, com.alibaba.fastjson.parser.Feature.OrderedField);
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO};
        boolean negative = false;
        for (String key : invoiceList.keySet()) {
            for (Object invoice : invoiceList.getJSONArray(key)) {
                for (Object item : ((JSONObject) invoice).getJSONArray("items")) {
                    BigDecimal amount = ((JSONObject) item).getBigDecimal("amount");
                    // Only lines whose rowtype is not 1 can count as negative, but the totals
                    // include every line. Example: 100 and −10 with taxes of 13 and −1.3 give 90,
                    // 11.7 and 101.7.
                    negative |= amount.signum() < 0 && !"1".equals(((JSONObject) item).getString("rowtype"));
                    totals[0] = totals[0].add(amount);
                    totals[1] = totals[1].add(((JSONObject) item).getBigDecimal("tax"));
                }
            }
        }
        if (!negative) {
            throw new KDBizException(ResManager.loadKDString("待开发票没有负数行，无需指定折扣", "BillSplitProcessTabCustomEvent_1", "imc-sim-formplugin"));
        }
        JSONObject params = new JSONObject();
        params.put("allAmount", totals[0].toPlainString());
        params.put("allTax", totals[1].toPlainString());
        params.put("allTaxAmount", totals[0].add(totals[1]).toPlainString());
        params.put("treatmentInvoiceList", invoiceList);
        // The current list, the original list and the relations are passed together. Relations go
        // under invRealtion, the key that nextstepcheck reads back.
        params.put("origin_treatmentInvoiceList", JSONObject.parseObject(getPageCacheVal(plugin, "origin_treatmentInvoiceList"), com.alibaba.fastjson.parser.Feature.OrderedField));
        params.put("invRealtion", JSONObject.parseObject(getPageCacheVal(plugin, "invRelations")));
        // Cached for the sim_process_discounttip callback, which opens the discount assignment
        // after confirmation.
        putPageCache(plugin, "sim_process_discount", params.toJSONString());
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("待开发票存在负数行，是否将负数行指定到正数行作为折扣？",
                "BillSplitProcessTabCustomEvent_2", "imc-sim-formplugin"), "sim_process_discounttip");
    }

    /** 折扣指定后检查：参数或控件收到的折扣结果中的待开发票重新预览 */
    public void nextstepcheck(AbstractFormPlugin plugin, String args) {
        JSONObject json = JSONObject.parseObject(args);
        // Uses the arguments when they carry treatmentInvoiceList; otherwise it reads the data
        // last sent to the control for process/nextstepcheck.
        JSONObject data = json.containsKey("treatmentInvoiceList") ? json : getControlData(plugin, "process/nextstepcheck");
        if (data.getJSONObject("treatmentInvoiceList") == null) {
            throw new KDBizException(ResManager.loadKDString("没有待开发票", "BillSplitProcessTabCustomEvent_3", "imc-sim-formplugin"));
        }
        // When no relations are supplied, the cached relations stay as they are.
        if (data.containsKey("invRealtion")) {
            putPageCache(plugin, "invRelations", data.getJSONObject("invRealtion").toJSONString());
        }
        BillSplitWorkBenchUtil.showPreview(plugin, data.getJSONObject("treatmentInvoiceList"));
    }

    /** 查询商品：打开组织的开票项列表，选中后回填（queryGoods） */
    public void queryGoods(AbstractFormPlugin plugin, String args) {
        // currentOrg is cached by the bill tab's query; if it was never set, Long.parseLong
        // throws.
        ViewUtil.openListPage(plugin, new QFilter("org", "=", Long.parseLong(getPageCacheVal(plugin, "currentOrg"))), "bdm_goods_info", "queryGoods");
    }
}
