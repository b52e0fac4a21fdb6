/*
 * Replacement for the other module (kd.imc.bdm): an org's invoice item setting (bdm_inv_item_config).
 */
package kd.imc.bdm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvItemConfigHelper {

    /** The setting's fields and values, or null when the org has none. */
    public static Map<String, Object> getInvItemConfig(long orgId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bdm_inv_item_config", new QFilter("org", "=", orgId).toArray());
        return config == null ? null : config.values();
    }
}
