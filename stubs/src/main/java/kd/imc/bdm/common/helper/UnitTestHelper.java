/*
 * Replacement for the other module (kd.imc.bdm): whether the run is a unit test of the module
 * (setting sim.unit_test is "1").
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class UnitTestHelper {

    public static boolean isUnitTest() {
        return "1".equals(ImcConfigUtil.getValue("sim", "unit_test"));
    }
}
