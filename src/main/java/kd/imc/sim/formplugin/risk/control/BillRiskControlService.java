package kd.imc.sim.formplugin.risk.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum;

/**
 * 防重复操作：对同一批单据重复发起同一操作时先请用户确认
 */
public class BillRiskControlService {

    private static final String RECORD = "sim_risk_control_record";
    private static final String CACHE_KEY = "risk_control_record_ids";

    /**
     * 这些单据已有同一操作的记录时，弹出确认（回调callBackId），返回true（本次操作取消）；
     * 没有时记下本次操作，返回false
     */
    public static boolean riskControl(Object[] billIds, String entity, ExecuteActionEnum action, AbstractFormPlugin plugin, String callBackId) {
        QFilter filter = new QFilter("billid", "in", billIds).and("entity", "=", entity).and("action", "=", action.getCode());
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, "id,billid", filter.toArray());
        if (records.length > 0) {
            plugin.getPageCache().put(CACHE_KEY, JSON.toJSONString(Arrays.stream(records).map(DynamicObject::getPkValue).toArray()));
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("所选的%1$s张单据已发起过%2$s，确定再次发起？", "BillRiskControlService_0",
                    "imc-sim-formplugin"), records.length, action.getName()), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
            return true;
        }
        List<DynamicObject> created = new ArrayList<>(billIds.length);
        for (Object billId : billIds) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("billid", billId);
            record.set("entity", entity);
            record.set("action", action.getCode());
            record.set("createtime", new Date());
            created.add(record);
        }
        SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        return false;
    }

    /**
     * 用户确认后去掉这些单据的记录，操作可再次发起
     */
    public static void unlockRiskRecord(AbstractFormPlugin plugin) {
        String ids = plugin.getPageCache().get(CACHE_KEY);
        if (ids != null) {
            DeleteServiceHelper.delete(RECORD, new QFilter("id", "in", JSON.parseArray(ids).toArray()).toArray());
            plugin.getPageCache().remove(CACHE_KEY);
        }
    }
}
