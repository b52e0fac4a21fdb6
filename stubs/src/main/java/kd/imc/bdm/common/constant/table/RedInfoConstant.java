/*
 * Replacement for the other module (kd.imc.bdm): constants of red information tables (sim_red_info).
 */
package kd.imc.bdm.common.constant.table;

public class RedInfoConstant {

    /** Who applies for the red information table (field applicant). */
    public enum ApplicantEnum {
        BUYER("0"), SALER("1");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
