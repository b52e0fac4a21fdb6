/*
 * Replacement for the other module (kd.imc.bdm): the invoicing app's parameters, read through
 * ImcConfigUtil as sim_parameter.KEY and bdm_parameter.KEY (one value for every org).
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class SystemParameterHelper {

    /** The parameter as a number; zero when unset. */
    public static BigDecimal getSimParameterBigDecimal(long orgId, String key) {
        String value = ImcConfigUtil.getValue("sim_parameter", key);
        return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }

    /** The base data parameter (bdm_parameter.KEY) as text; null when unset. */
    public static String getBdmParameter(Long orgId, String key) {
        return ImcConfigUtil.getValue("bdm_parameter", key);
    }

    /** The parameter bdm_parameter.KEY as a flag ("1" or "true"); false when unset. */
    public static boolean getBdmParameterBoolean(long orgId, String key) {
        String value = ImcConfigUtil.getValue("bdm_parameter", key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /** The invoice service parameter (invsm_parameter.KEY) as a number; null when unset. */
    public static Object getInvsmParameterValue(long orgId, String key) {
        String value = ImcConfigUtil.getValue("invsm_parameter", key);
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }
}
