/*
 * Replacement for the other module (kd.imc.bdm): the issue setting (bdm_issue_inv_setting); field
 * fieldtolong says what to do with an over-long item field: split (cut) it or refuse with a hint.
 */
package kd.imc.bdm.common.constant.table;

public class BdmIssueInvSettingConstant {

    public enum FieldToLongValueEnum {

        TO_LONG_SPLIT("1"),
        TO_LONG_HINT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
