/*
 * Replacement for the other module (kd.imc.bdm): an org's buyer title setting
 * (bdm_invice_title_adr_ctr; iscomplete: fill the buyer's data from the stored titles).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvTitleSettingHelper {

    public static DynamicObject getInvTitleSetting(long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bdm_invice_title_adr_ctr", new QFilter("org", "=", orgId).toArray());
    }
}
