/*
 * Replacement for the other module (kd.imc.bdm): red information tables (sim_red_info).
 */
package kd.imc.bdm.common.constant.table;

public class RedInfoConstant {

    /** Who applied for the red information table. */
    public enum ApplicantEnum {

        SALER("0");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
