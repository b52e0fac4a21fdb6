/*
 * Replacement for the other module (kd.imc.bdm): the materials (bd_material: number, name,
 * materialtype, org) that one import looks at, loaded once for the thread and dropped by clear().
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialInfoUtil {

    private static final ThreadLocal<MaterialInfoUtil> CURRENT = new ThreadLocal<>();
    private final List<DynamicObject> materials = new ArrayList<>();

    public static MaterialInfoUtil getInstance(long orgId, Set<String> names, Set<String> codes, Set<String> materialTypes, boolean refresh) {
        MaterialInfoUtil util = CURRENT.get();
        if (util == null || refresh) {
            util = new MaterialInfoUtil();
            QFilter filter = new QFilter("name", "in", names).or("number", "in", codes);
            for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "number,name,materialtype", filter.toArray())) {
                if (materialTypes.isEmpty() || materialTypes.contains(material.getString("materialtype"))) {
                    util.materials.add(material);
                }
            }
            CURRENT.set(util);
        }
        return util;
    }

    public static void clear() {
        CURRENT.remove();
    }

    /** The material's sales units (of the organization when given). */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, Object orgId) {
        QFilter filter = new QFilter("masterid", "=", materialId);
        if (orgId != null) {
            filter.and(new QFilter("createorg", "=", orgId));
        }
        return BusinessDataServiceHelper.load("bd_materialsalinfo", "masterid,measureunitid", filter.toArray());
    }
}
