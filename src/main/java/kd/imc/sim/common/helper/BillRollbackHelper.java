package kd.imc.sim.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;

/**
 * 红冲回退：解除原始单据、匹配单与红字确认单（或发票）的关联
 */
public class BillRollbackHelper {

    /**
     * 删除原始单据与这些单据（实体targetEntity）的关联（sim_bill_inv_relation），原始单据回到未匹配、待处理
     */
    public void deleteRelateAndRollbackOriginalbill(DynamicObject[] targets, String targetEntity) {
        QFilter filter = new QFilter("tbillid", "in", ids(targets));
        Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid", filter.toArray()))
                .map(r -> r.get("sbillid")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "matchstatus,comprehensivestatus",
                new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("matchstatus", MatchStatusEnum.UN_PROCESS.getCode());
            bill.set("comprehensivestatus", "01");
        }
        ImcSaveServiceHelper.update(bills);
        DeleteServiceHelper.delete("sim_bill_inv_relation", filter.toArray());
    }

    /**
     * 删除由这些红字确认单关联出的匹配单及其关联关系
     */
    public void deleteRelationAndMatchBill(DynamicObject[] redConfirms) {
        QFilter filter = new QFilter("tbillid", "in", ids(redConfirms));
        Object[] matchBillIds = Arrays.stream(BusinessDataServiceHelper.load("sim_match_inv_relation", "sbillid", filter.toArray()))
                .map(r -> r.get("sbillid")).toArray();
        DeleteServiceHelper.delete("sim_match_bill", new QFilter("id", "in", matchBillIds).toArray());
        DeleteServiceHelper.delete("sim_matchbill_relation", new QFilter("tbillid", "in", matchBillIds).toArray());
        DeleteServiceHelper.delete("sim_match_inv_relation", filter.toArray());
    }

    private static Object[] ids(DynamicObject[] objects) {
        return Arrays.stream(objects).filter(o -> o != null).map(DynamicObject::getPkValue).toArray();
    }
}
