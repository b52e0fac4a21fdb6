/*
 * Replacement for the other module (kd.imc.bdm): the address of a tax device's component (the
 * setting component.url on this machine, and the device number).
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class ComponentServiceHelper {

    public static String getComponentRequestUrl(String equipmentNo) {
        return ImcConfigUtil.getValue("component", "url") + "/" + equipmentNo;
    }
}
