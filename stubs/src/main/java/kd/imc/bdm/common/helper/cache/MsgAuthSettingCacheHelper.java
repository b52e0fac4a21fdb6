/*
 * Replacement for the other module (kd.imc.bdm): the message settings of an org, read through
 * ImcConfigUtil as msg_auth_setting.check_phone (one value for every org).
 */
package kd.imc.bdm.common.helper.cache;

import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class MsgAuthSettingCacheHelper {

    /** Whether the buyer's phone or mail is required; CheckPhoneEnum.DEFAULT when unset. */
    public static String getCacheCheckPhoneByOrgId(long orgId) {
        String value = ImcConfigUtil.getValue("msg_auth_setting", "check_phone");
        return value == null ? CheckPhoneEnum.DEFAULT.getCode() : value;
    }

    /** Phone numbers are checked for the org. */
    public static boolean isCheckPhone(long orgId) {
        return CheckPhoneEnum.DEFAULT.getCode().equals(getCacheCheckPhoneByOrgId(orgId));
    }
}
