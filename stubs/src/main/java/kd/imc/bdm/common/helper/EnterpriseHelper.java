/*
 * Replacement for the other module (kd.imc.bdm): the issuing enterprises (bdm_enterprise_baseinfo,
 * number the tax number).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnterpriseHelper {

    /** True when the enterprise of the tax number issues through the Lqpt channel (issuechannel "lqpt"). */
    public static boolean isLqptChannel(String taxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "issuechannel", new QFilter("number", "=", taxNo).toArray());
        return enterprise != null && "lqpt".equals(enterprise.getString("issuechannel"));
    }
}
