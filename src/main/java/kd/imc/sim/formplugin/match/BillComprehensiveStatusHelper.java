package kd.imc.sim.formplugin.match;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 由匹配单设置原始单据（开票申请单）的匹配状态
 */
public class BillComprehensiveStatusHelper {

    public static final String SELECT_FIELD = "id,matchstatus,sim_original_bill_item.subentryentity.infocode";

    /**
     * 匹配单关联（sim_matchbill_relation：sbillid 申请单、tbillid 匹配单）的申请单取匹配单的匹配状态
     */
    public void setBillComprehensiveStatusByMatchBill(DynamicObject matchBill) {
        Object[] billIds = QueryServiceHelper.query("sim_matchbill_relation", "sbillid",
                new QFilter("tbillid", "=", matchBill.getPkValue()).toArray()).stream().map(o -> o.get("sbillid")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "matchstatus",
                new QFilter("id", "in", billIds).toArray());
        Arrays.stream(bills).forEach(bill -> bill.set("matchstatus", matchBill.getString("matchstatus")));
        if (bills.length > 0) {
            ImcSaveServiceHelper.save(bills);
        }
    }
}
