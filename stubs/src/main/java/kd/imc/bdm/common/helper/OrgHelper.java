/*
 * Replacement for the other module (kd.imc.bdm): filters on ids.
 */
package kd.imc.bdm.common.helper;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class OrgHelper {

    /** The records whose id is one of the ids. */
    public static QFilter getIdFilter(Collection<?> ids) {
        return getIdFilter(ids, "id");
    }

    /** The records whose field holds one of the ids. */
    public static QFilter getIdFilter(Collection<?> ids, String field) {
        return new QFilter(field, "in", ids);
    }
}
