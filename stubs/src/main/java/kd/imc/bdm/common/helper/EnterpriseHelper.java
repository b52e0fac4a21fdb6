/*
 * Replacement for the other module (kd.imc.bdm): the issuing enterprises (bdm_enterprise_baseinfo,
 * number the tax number). An enterprise whose issue channel (issuechannel) is "3" reaches the tax
 * platform directly (the lqpt channel).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnterpriseHelper {

    public static boolean isLqptChannel(String taxNo) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "issuechannel",
                new QFilter("number", "=", taxNo).toArray());
        return ep != null && "3".equals(ep.getString("issuechannel"));
    }

    /** The enterprise's issue channel (issuechannel) is "4": the service platform joined with lqpt, answering uploads later. */
    public static boolean isLeqiCombineChannel(String taxNo) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "issuechannel",
                new QFilter("number", "=", taxNo).toArray());
        return ep != null && "4".equals(ep.getString("issuechannel"));
    }
}
