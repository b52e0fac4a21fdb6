/*
 * Replacement for the other module (kd.imc.bdm): organizations allowed to invoice. An organization
 * is authorized when the enterprise of its bdm_org record has authstatus "1".
 */
package kd.imc.bdm.common.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceUtils {

    public static Set<Long> getAllAuthedOrgs() {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bdm_org", "id,epinfo", null)) {
            DynamicObject ep = BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")), "bdm_enterprise_baseinfo");
            if (ep != null && "1".equals(ep.getString("authstatus"))) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }

    /** The organizations that a record is assigned to: rows (fdataid, fuseorgid) of the table. */
    public static HashSet<Long> queryUseOrgIds(String table, Object dataId) {
        HashSet<Long> orgs = new HashSet<>();
        for (DynamicObject row : Store.find(table, new QFilter("fdataid", "=", dataId).toArray())) {
            orgs.add(row.getLong("fuseorgid"));
        }
        return orgs;
    }
}
