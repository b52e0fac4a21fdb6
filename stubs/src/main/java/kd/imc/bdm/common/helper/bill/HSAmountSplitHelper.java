/*
 * Replacement for the other module (kd.imc.bdm): the accounting-dimension amount limits that a user
 * sets for an organization (bdm_hs_amount_split: org, entryentity rows of invoicetype and limitamount).
 */
package kd.imc.bdm.common.helper.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HSAmountSplitHelper {

    /** The organization's setting, or null. */
    public static DynamicObject getHSAmountSplitConfigDynamicObject(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_hs_amount_split", "org,entryentity", new QFilter("org", "=", orgId).toArray());
    }

    /** The limit the setting gives the invoice type; zero when none. */
    public static BigDecimal getUserSetHSAmountLimitByInvoiceType(DynamicObject config, String invoiceType) {
        if (config != null) {
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                if (row.getString("invoicetype").equals(invoiceType)) {
                    return row.getBigDecimal("limitamount");
                }
            }
        }
        return BigDecimal.ZERO;
    }
}
