/*
 * Replacement for the other module (kd.imc.bdm): filters of base data that belongs to an org.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

public class ImcBaseDataHelper {

    /** Enabled operators (bdm_operator_info) of the org. */
    public static QFilter getOperatorFilter(long orgId) {
        return new QFilter("org", "=", orgId).and("enable", "=", "1");
    }

    /** Red confirmations and red information tables of the org. */
    public static QFilter getRedConfirmFilter(long orgId) {
        return new QFilter("orgid", "=", orgId);
    }
}
