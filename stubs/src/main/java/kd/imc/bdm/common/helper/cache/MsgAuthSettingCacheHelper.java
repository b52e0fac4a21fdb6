/*
 * Replacement for the other module (kd.imc.bdm): an org's message setting (bdm_msg_auth_setting,
 * field checkphone); an org without one checks by default (CheckPhoneEnum.DEFAULT).
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

public class MsgAuthSettingCacheHelper {

    public static String getCacheCheckPhoneByOrgId(long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("bdm_msg_auth_setting", new QFilter("org", "=", orgId).toArray());
        return setting == null ? CheckPhoneEnum.DEFAULT.getCode() : setting.getString("checkphone");
    }

    /** Phone numbers are checked for the org. */
    public static boolean isCheckPhone(long orgId) {
        return CheckPhoneEnum.DEFAULT.getCode().equals(getCacheCheckPhoneByOrgId(orgId));
    }
}
