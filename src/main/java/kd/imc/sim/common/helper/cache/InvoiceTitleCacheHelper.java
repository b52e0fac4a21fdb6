/*
 * Looks up one buyer title record by organization and exact buyer name, using the platform's
 * cached single load.
 */
package kd.imc.sim.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 购方抬头（bdm_invice_title_strate：名称、税号、开户行及账号、地址电话、手机、邮箱）
 */
public class InvoiceTitleCacheHelper {

    public static DynamicObject getInvoiceTitleByBuyerName(long orgId, String buyerName) {
        return BusinessDataServiceHelper.loadSingleFromCache("bdm_invice_title_strate",
                new QFilter("org", "=", orgId).and("name", "=", buyerName).toArray());
    }
}
