/*
 * Replacement for the other module (kd.imc.bdm): issuing devices by the invoices' issue source.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.EquipmentType;

public class DeviceHelper {

    /** A device whose invoices are ofd files (all-electronic, RPA, the tax platform's direct channel 13). */
    public static boolean isOfdDevice(String issueSource) {
        return EquipmentType.ALL_E.getCode().equals(issueSource) || EquipmentType.RPA.getCode().equals(issueSource) || "13".equals(issueSource);
    }
}
