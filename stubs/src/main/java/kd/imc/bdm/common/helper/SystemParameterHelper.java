/*
 * Replacement for the other module (kd.imc.bdm): the invoicing system parameters, read as settings
 * of type "bdm" (kd.imc.bdm.common.util.ImcConfigUtil).
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class SystemParameterHelper {

    public static boolean getBdmParameterBoolean(long orgId, String key) {
        String value = ImcConfigUtil.getValue("bdm", key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }
}
