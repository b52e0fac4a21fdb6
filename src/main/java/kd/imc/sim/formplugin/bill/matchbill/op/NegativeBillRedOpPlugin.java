/*
 * Finds the match bills linked to negative invoicing requests by reading tbillid from
 * sim_matchbill_relation rows whose sbillid is one of the bills' primary keys, returning each id
 * once.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 负数开票申请单发起充红
 */
public class NegativeBillRedOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 负数开票申请单关联的匹配单id（去重）
     */
    public Object[] getMatchBillIdArrByOriginalBill(DynamicObject[] bills) {
        return QueryServiceHelper.query("sim_matchbill_relation", "tbillid",
                new QFilter("sbillid", "in", Arrays.stream(bills).map(DynamicObject::getPkValue).toArray()).toArray())
                .stream().map(relation -> relation.get("tbillid")).distinct().toArray();
    }
}
