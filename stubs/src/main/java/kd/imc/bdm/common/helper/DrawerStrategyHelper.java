/*
 * Replacement for the other module (kd.imc.bdm): drawer strategies (bdm_drawer_strategy). A record
 * of the org holds drawerstrategy "DRAWER,REVIEWER,PAYEE" and the named users drawername,
 * reviewername and payeename; without one, every name is taken from the bill ("1,1,1").
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.DrawerStrategyDTO;

public class DrawerStrategyHelper {

    public static DrawerStrategyDTO getDrawerStrategyFromCache(long orgId) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingleFromCache("bdm_drawer_strategy", new QFilter("org", "=", orgId).toArray());
        if (strategy == null) {
            return new DrawerStrategyDTO("1,1,1".split(","), "", "", "");
        }
        return new DrawerStrategyDTO((strategy.getString("drawerstrategy") + ",1,1,1").split(","), strategy.getString("drawername"),
                strategy.getString("reviewername"), strategy.getString("payeename"));
    }

    /** The org's drawer strategies (bdm_drawer_strategy). */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", "id,drawerstrategy,drawername,reviewername,payeename",
                new QFilter("org", "=", orgId).toArray());
    }

    /**
     * The drawer, payee and reviewer of a bill: those of its device (bdm_tax_equipment) when it names
     * one with a drawer, else of its org's drawer strategy, else the bill's drawer.
     */
    public static kd.imc.bdm.common.model.DrawerInfo getOriginalBillDrawerStrategy(String jqbh, DynamicObject bill) {
        DynamicObject device = jqbh == null || jqbh.isEmpty() ? null : BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "drawer,payee,reviewer",
                new QFilter("equipmentno", "=", jqbh).toArray());
        if (device != null && !device.getString("drawer").isEmpty()) {
            return new kd.imc.bdm.common.model.DrawerInfo(device.getString("drawer"), device.getString("payee"), device.getString("reviewer"));
        }
        DynamicObject[] strategies = queryDrawerStrategyByOrg(kd.imc.bdm.common.util.DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        if (strategies.length > 0 && !strategies[0].getString("drawername").isEmpty()) {
            return new kd.imc.bdm.common.model.DrawerInfo(strategies[0].getString("drawername"), strategies[0].getString("payeename"),
                    strategies[0].getString("reviewername"));
        }
        return new kd.imc.bdm.common.model.DrawerInfo(bill.getString("drawer"), "", "");
    }

    /** The drawer, payee and reviewer of red invoices of the direct (lqpt) channel: the org's drawer strategy's, else none. */
    public static kd.imc.bdm.common.model.DrawerInfo getLeQiRedDrawerInfo(Long orgId) {
        DynamicObject[] strategies = queryDrawerStrategyByOrg(orgId);
        if (strategies.length == 0) {
            return new kd.imc.bdm.common.model.DrawerInfo("", "", "");
        }
        return new kd.imc.bdm.common.model.DrawerInfo(strategies[0].getString("drawername"), strategies[0].getString("payeename"),
                strategies[0].getString("reviewername"));
    }
}
