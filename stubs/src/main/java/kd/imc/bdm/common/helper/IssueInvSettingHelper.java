/*
 * Replacement for the other module (kd.imc.bdm): an org's issue setting (bdm_issue_inv_setting); an
 * org without one gets an empty setting.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IssueInvSettingHelper {

    public static DynamicObject getIssueInvSetting(long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("bdm_issue_inv_setting", new QFilter("org", "=", orgId).toArray());
        return setting != null ? setting : BusinessDataServiceHelper.newDynamicObject("bdm_issue_inv_setting");
    }
}
