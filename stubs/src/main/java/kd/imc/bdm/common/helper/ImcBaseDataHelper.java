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

    /** Invoice titles (bdm_invice_title_strate) that the organization may use. */
    public static QFilter getInvTitleFilter(Object orgId) {
        return new QFilter("org", "=", orgId);
    }
}
