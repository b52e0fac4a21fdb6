/*
 * Replacement for the other module (kd.imc.bdm): goods information constants.
 */
package kd.imc.bdm.common.constant.table;

public class GoodsInfoConstant {

    /** The units allowed for refined oil. */
    public static String[] getOilUnit() {
        return new String[]{"吨", "升"};
    }
}
