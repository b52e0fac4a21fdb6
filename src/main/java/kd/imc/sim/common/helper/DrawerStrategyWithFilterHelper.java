/*
 * Works out who is drawer, payee and reviewer for a bill from the drawer strategy table. It falls
 * back from a device-specific rule, to the seller-wide rule, to the current user.
 */
package kd.imc.sim.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.DrawerInfo;

/**
 * 开票策略（bdm_drawer_strategy：taxno 销方税号、equipmentno 税控设备、drawer 开票人、payee 收款人、reviewer 复核人）
 */
public class DrawerStrategyWithFilterHelper {

    /**
     * 单据的开票人、收款人、复核人：先取该税控设备的策略，再取销方税号的通用策略（不限设备），都没有时开票人为当前用户
     */
    public static DrawerInfo getOriginalBillDrawerStrategy(Object equipmentNo, DynamicObject bill) {
        String taxNo = bill.getString("salertaxno");
        DynamicObject strategy = null;
        // A blank equipment number skips the device lookup and goes straight to the seller-wide
        // strategy.
        if (StringUtils.isNotBlank(equipmentNo)) {
            strategy = QueryServiceHelper.queryOne("bdm_drawer_strategy", "drawer,payee,reviewer",
                    new QFilter("taxno", "=", taxNo).and("equipmentno", "=", equipmentNo).toArray());
        }
        if (strategy == null) {
            // The fallback matches only strategies with no equipment number, so another device's
            // strategy is never picked.
            strategy = QueryServiceHelper.queryOne("bdm_drawer_strategy", "drawer,payee,reviewer",
                    new QFilter("taxno", "=", taxNo).and("equipmentno", "is null", null).toArray());
        }
        if (strategy == null) {
            // With no strategy, payee and reviewer are empty strings rather than null.
            return new DrawerInfo(RequestContext.get().getUserName(), "", "");
        }
        return new DrawerInfo(strategy.getString("drawer"), strategy.getString("payee"), strategy.getString("reviewer"));
    }
}
