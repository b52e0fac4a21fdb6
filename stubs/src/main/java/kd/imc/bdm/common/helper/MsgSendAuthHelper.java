/*
 * Replacement for the other module (kd.imc.bdm): whether an enterprise has the SMS service turned
 * on (field smsauth of its bdm_enterprise_baseinfo record).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MsgSendAuthHelper {

    public static boolean authEpInfoByTaxNo(String taxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "smsauth", new QFilter("number", "=", taxNo).toArray());
        return enterprise != null && enterprise.getBoolean("smsauth");
    }
}
