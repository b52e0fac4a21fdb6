/*
 * Replacement for the other module (kd.imc.bdm): the scope of base data by org.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

public class ImcBaseDataHelper {

    /** The red confirmations of the org. */
    public static QFilter getRedConfirmFilter(long orgId) {
        return new QFilter("orgid", "=", orgId);
    }

    /** Enabled operators (bdm_operator_info) of the org. */
    public static QFilter getOperatorFilter(long orgId) {
        return new QFilter("org", "=", orgId).and("enable", "=", "1");
    }
}
