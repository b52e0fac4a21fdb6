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
}
