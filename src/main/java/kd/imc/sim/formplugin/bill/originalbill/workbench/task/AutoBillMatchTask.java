/*
 * Matches negative match bills to original blue invoices as a background job started from the
 * fully digital workbench. formDispatchTaskFromSim adds the workbench's unmatched match bills to
 * the dialog's parameters and dispatches the named task class. execute rebuilds each match bill
 * from JSON, matches it under a rule read from bdm_match_ori_inv_setting, and feeds the updated
 * bills back. Matched invoice ids are gathered across all bills and marked occupied in one call
 * after the loop.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.schedule.AbstractJobTask;

/**
 * 负数单据自动匹配蓝票（数电工作台从界面发起）
 */
public class AutoBillMatchTask extends AbstractJobTask {

    /**
     * 匹配原蓝票设置（bdm_match_ori_inv_setting）转为匹配规则：matchstandard为"2"时按数量，否则按金额；
     * headfield、itemfield为逗号分隔的须一致的表头、明细字段
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(setting.getLong("id"));
        // Any matchstandard other than "2", including null, means matching by amount.
        config.setAmountStandard(!"2".equals(setting.getString("matchstandard")));
        config.setHeadField(fields(setting.getString("headfield")));
        config.setItemField(fields(setting.getString("itemfield")));
        return config;
    }

    private static List<String> fields(String text) {
        List<String> fields = new ArrayList<>();
        // Blank entries are dropped, so "buyername, ,goodsname," gives [buyername, goodsname].
        Arrays.stream(text.split(",")).map(String::trim).filter(f -> !f.isEmpty()).forEach(fields::add);
        return fields;
    }

    /**
     * 从工作台发起自动匹配：请求为对话框的返回（redreason 红冲原因）与工作台未匹配的匹配单（matchBillList），
     * 任务类 className 立即执行，结束后回调 dispatchTask
     */
    public void formDispatchTaskFromSim(AbstractFormPlugin plugin, Map<String, Object> params, String title, String className) {
        // Copying params means adding matchBillList does not alter the caller's map.
        Map<String, Object> request = new HashMap<>(params);
        request.put("matchBillList", AllEBillProcessNegativeTabCustomEvent.unmatchedMatchBills(plugin));
        AbstractJobTask task;
        try {
            // className must name an AbstractJobTask subclass with an accessible no-arg
            // constructor; any reflective failure becomes an IllegalStateException.
            task = (AbstractJobTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The created instance performs the dispatch; this instance only prepares the request.
        task.formDispatchTask(plugin, request, title, null);
    }

    /**
     * 按匹配原蓝票设置（bdm_match_ori_inv_setting，没有时按商品名称）为每张匹配单匹配蓝票，占用匹配到的蓝票；
     * 反馈 success 与匹配后的匹配单（matchBillList，JSON）
     */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Map<String, Object> request = (Map<String, Object>) map.get("request");
        // A single setting row is read with no filter; when none exists, the defaults below apply.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_match_ori_inv_setting", "id,matchstandard,headfield,itemfield", new QFilter[0]);
        MinusBillMatchConfig config = setting == null ? new MinusBillMatchConfig() : buildMatchConfigByDynamicObject(setting);
        // The defaults are: match by amount, no header fields, and goods name as the only item
        // field that must agree.
        if (setting == null) {
            config.setAmountStandard(true);
            config.setHeadField(new ArrayList<>());
            config.setItemField(new ArrayList<>(Arrays.asList("goodsname")));
        }
        MinusBillMatchHelper helper = new MinusBillMatchHelper();
        List<String> matched = new ArrayList<>();
        Set<Long> invoiceIds = new HashSet<>();
        // JSON.toJSON turns the passed list into a JSONArray, so each entry can be copied into a
        // sim_match_bill.
        for (Object one : (JSONArray) JSON.toJSON(request.get("matchBillList"))) {
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems((JSONObject) one, matchBill, true);
            // The id is reparsed from its string form, so "123" becomes 123L.
            matchBill.set("id", Long.parseLong(matchBill.getString("id")));
            // The dialog's red-flush reason overrides each bill's own value only when one was
            // given.
            if (request.get("redreason") != null) {
                matchBill.set("redreason", request.get("redreason"));
            }
            MinusBillDTO minusBill = helper.createMinusBillByMatchBill(config, matchBill);
            minusBill.setConfig(config);
            helper.match(minusBill);
            // invoiceIds is shared across the loop and handed to every update; it is the set later
            // marked occupied.
            helper.updateMatchBill(helper.getIsvExtFieldList(), minusBill, matchBill, invoiceIds);
            // Any status other than MATCH_FAIL gets matchtarget "3" and matchtype "1".
            if (!MatchStatusEnum.MATCH_FAIL.getCode().equals(matchBill.getString("matchstatus"))) {
                matchBill.set("matchtarget", "3");
                matchBill.set("matchtype", "1");
            }
            matched.add(JSON.toJSONString(DynamicObjectUtil.dynamicObjectToMap(matchBill)));
        }
        // Occupancy is set once for the whole id set, so an invoice matched by several bills is
        // updated only once.
        helper.updateInvoiceOccupyStatus(invoiceIds, "1", "sim_vatinvoice");
        Map<String, Object> data = new HashMap<>(2);
        // success is true whenever the loop finishes, even if some bills failed to match; each
        // bill's matchstatus carries its own outcome.
        data.put("success", true);
        data.put("matchBillList", matched);
        feedbackCustomdata(data);
    }
}
