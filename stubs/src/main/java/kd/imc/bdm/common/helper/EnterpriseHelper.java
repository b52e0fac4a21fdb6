/*
 * Replacement for the other module (kd.imc.bdm): enterprises (bdm_enterprise_baseinfo, number = tax number).
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnterpriseHelper {

    /** The enterprise issues through the "lqpt" channel (field channel). */
    public static boolean isLqptChannel(String taxNo) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", taxNo).and("channel", "=", "lqpt").toArray());
    }
}
