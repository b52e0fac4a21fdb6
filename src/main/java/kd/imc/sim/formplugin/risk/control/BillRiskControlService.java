/*
 * Guards against running the same action twice on the same bills. riskControl looks for records of
 * the given bills, entity form and action written within the configured number of minutes. If any
 * are found, it asks the user to confirm and writes nothing; otherwise it writes a record per
 * bill. The bill ids are kept in the page cache so unlockRiskRecord can delete those records
 * later. The list overload uses each invoice's orderno as the bill id.
 */
package kd.imc.sim.formplugin.risk.control;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum;

/**
 * 防重发：单据执行开票等动作时登记（sim_risk_control_record），在有效时间（设置 sim.risk_control_minutes，默认10分钟）内再次执行须确认
 */
public class BillRiskControlService {

    private static final String RECORD = "sim_risk_control_record";
    private static final String CACHE_KEY = "riskControlBillIds";

    /**
     * 有效时间内已执行过的单据：弹出确认框（标识为动作按钮 key）并返回 true；否则登记这些单据并返回 false
     */
    public static boolean riskControl(Object[] billIds, String entity, ExecuteActionEnum action, AbstractFormPlugin plugin, String key) {
        // Ids are cached before the check, so unlockRiskRecord finds them even when the
        // confirmation is shown.
        plugin.getPageCache().put(CACHE_KEY, Arrays.stream(billIds).map(String::valueOf).collect(Collectors.joining(",")));
        // Example: the default 10 minutes looks back 600000 ms from now.
        Date since = new Date(System.currentTimeMillis() - minutes() * 60_000L);
        QFilter filter = new QFilter("billid", "in", Arrays.stream(billIds).map(String::valueOf).toArray()).and("entity", "=", entity)
                .and("action", "=", action.getValue()).and("executetime", ">=", since);
        List<DynamicObject> done = QueryServiceHelper.query(RECORD, "billid", filter.toArray());
        // A match on any one bill stops the whole batch and leaves the records unchanged.
        if (!done.isEmpty()) {
            plugin.getView().showConfirm(ResManager.loadKDString("所选单据已在近期执行过开票，重复开票可能开出重复的发票，是否继续？",
                    "BillRiskControlService_0", "imc-sim-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, plugin));
            return true;
        }
        // One record per bill id, each stamped with the time it is built.
        DynamicObject[] records = new DynamicObject[billIds.length];
        for (int i = 0; i < billIds.length; i++) {
            records[i] = BusinessDataServiceHelper.newDynamicObject(RECORD);
            records[i].set("billid", String.valueOf(billIds[i]));
            records[i].set("entity", entity);
            records[i].set("action", action.getValue());
            records[i].set("executetime", new Date());
        }
        SaveServiceHelper.save(records);
        return false;
    }

    /** 删除本页面所登记单据的防重发记录 */
    public static void unlockRiskRecord(AbstractFormPlugin plugin) {
        String ids = plugin.getPageCache().get(CACHE_KEY);
        if (StringUtils.isNotBlank(ids)) {
            // Deletion matches only the bill id, so records of any entity or action for these ids
            // are removed.
            DeleteServiceHelper.delete(RECORD, new QFilter("billid", "in", ids.split(",")).toArray());
        }
    }

    private static int minutes() {
        String value = ImcConfigUtil.getValue("sim", "risk_control_minutes");
        // A blank setting falls back to 10; a non-numeric setting throws NumberFormatException.
        return StringUtils.isBlank(value) ? 10 : Integer.parseInt(value.trim());
    }

    /**
     * 单张开票的防重放：按发票的流水号登记，有效时间内同一流水号再次开票须确认（回调 callbackKey）
     */
    public static boolean riskControl(List<DynamicObject> invoices, String formId, ExecuteActionEnum action,
                                      AbstractFormPlugin plugin, String callbackKey) {
        // The orderno values stand in as the bill ids, both for the check and for the page cache.
        return riskControl(invoices.stream().map(invoice -> invoice.getString("orderno")).toArray(), formId, action, plugin, callbackKey);
    }
}
