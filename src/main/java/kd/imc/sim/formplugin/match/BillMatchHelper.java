package kd.imc.sim.formplugin.match;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 原始单据匹配规则
 */
public class BillMatchHelper {

    /**
     * 为未指定合并规则的单据匹配组织的合并规则（bdm_merge_rule_strategy，优先级数字小者优先）
     */
    public void matchAll(List<DynamicObject> bills, String source) {
        for (DynamicObject bill : bills) {
            if (bill.get("mergerule") != null) {
                continue;
            }
            DynamicObject[] rules = BusinessDataServiceHelper.load("bdm_merge_rule_strategy", "id,priority",
                    new QFilter("org", "=", bill.get("orgid")).toArray(), "priority");
            if (rules.length > 0) {
                bill.set("mergerule", rules[0]);
            }
        }
    }
}
