/*
 * Replacement for the other module (kd.imc.bdm): the units a material is sold in
 * (bd_materialsalinfo: masterid the material, measureunitid the unit).
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialInfoUtil {

    /** The material's sales units (of the organization when given). */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, Object orgId) {
        QFilter filter = new QFilter("masterid", "=", materialId);
        if (orgId != null) {
            filter.and(new QFilter("createorg", "=", orgId));
        }
        return BusinessDataServiceHelper.load("bd_materialsalinfo", "masterid,measureunitid", filter.toArray());
    }
}
