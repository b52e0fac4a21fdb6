/*
 * Looks up a tax device by its equipment number in bdm_tax_equipment and returns its equipmenttype
 * text, or an empty string when no row matches.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税控设备
 */
public class DeviceUtil {

    /**
     * 设备类型（bdm_tax_equipment 的 equipmenttype，如 2 金税盘、3 税控服务器）；没有该设备时为空串
     */
    public static String getDevType(String equipmentNo) {
        DynamicObject device = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype", new QFilter("equipmentno", "=", equipmentNo).toArray());
        return device == null ? "" : device.getString("equipmenttype");
    }
}
