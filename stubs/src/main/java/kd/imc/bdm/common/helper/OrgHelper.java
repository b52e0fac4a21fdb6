/*
 * Replacement for the other module (kd.imc.bdm): the organization tree (parent of bdm_org).
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    /** The organization and all organizations below it. */
    public static List<Long> getChildrenOrgIds(Long orgId) {
        List<Long> ids = new ArrayList<>();
        ids.add(orgId);
        for (int i = 0; i < ids.size(); i++) {
            for (DynamicObject child : BusinessDataServiceHelper.load("bdm_org", "id", new QFilter("parent", "=", ids.get(i)).toArray())) {
                if (!ids.contains(child.getLong("id"))) {
                    ids.add(child.getLong("id"));
                }
            }
        }
        return ids;
    }

    /** A filter "field in values". */
    public static QFilter getIdFilter(java.util.Collection<?> values, String field) {
        return new QFilter(field, "in", values);
    }

    /** A filter "id in ids". */
    public static QFilter getIdFilter(java.util.Collection<?> ids) {
        return getIdFilter(ids, "id");
    }

    /** The enterprises the current user holds a permission on: here every enterprise. */
    public static java.util.Set<Long> getUserHasPermEpPk() {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject ep : BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id", null)) {
            ids.add(ep.getLong("id"));
        }
        return ids;
    }
}
