/*
 * Replacement for the other module (kd.imc.bdm): cached settings, read as sim.KEY through ImcConfigUtil.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class ConfigCacheHelper {

    public static String getCacheValue(String key) {
        return ImcConfigUtil.getValue("sim", key);
    }
}
