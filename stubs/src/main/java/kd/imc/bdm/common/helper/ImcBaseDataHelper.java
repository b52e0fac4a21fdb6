/*
 * Replacement for the other module (kd.imc.bdm): filters on base data that an organization may use.
 */
package kd.imc.bdm.common.helper;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ImcBaseDataHelper {

    /**
     * Automatic tasks (bdm_auto_task) of the organization: its own, those shared with all
     * organizations (control strategy "5") and those assigned to it (t_bdm_auto_task_u).
     */
    public static QFilter getAutoTaskFilter(Long orgId) {
        return new QFilter("org", "=", orgId).or("ctrlstrategy", "=", "5")
                .or("id", "in", Store.find("t_bdm_auto_task_u", new QFilter("fuseorgid", "=", orgId).toArray())
                        .stream().map(row -> row.getLong("fdataid")).toArray());
    }

    /** Red confirmation bills (sim_red_confirm_bill) of the organization (field org). */
    public static QFilter getRedConfirmFilter(Long orgId) {
        return new QFilter("org", "=", orgId);
    }

    /** Enabled operators (bdm_operator_info) of the org. */
    public static QFilter getOperatorFilter(long orgId) {
        return new QFilter("org", "=", orgId).and("enable", "=", "1");
    }

    /** Invoice titles (bdm_invice_title_strate) that the organization may use. */
    public static QFilter getInvTitleFilter(Object orgId) {
        return new QFilter("org", "=", orgId);
    }
}
