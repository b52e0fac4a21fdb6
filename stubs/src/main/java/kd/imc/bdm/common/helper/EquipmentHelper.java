/*
 * Replacement for the other module (kd.imc.bdm): issuing devices.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.EquipmentType;

public class EquipmentHelper {

    /** A device reached through the tax device component: gold tax disc, tax UKey, Kingdee UKey. */
    public static boolean isComponentDevice(String equipmentType) {
        return EquipmentType.GOLD_TAX_DISC.getCode().equals(equipmentType) || EquipmentType.TAX_UKEY.getCode().equals(equipmentType)
                || EquipmentType.KINGDEE_KEY.getCode().equals(equipmentType);
    }
}
