/*
 * Replacement for the other module (kd.imc.bdm): the invoice item setting (bdm_inv_item_config);
 * a business type is a boolean field of it that turns invoice item mapping on.
 */
package kd.imc.bdm.common.constant;

public class InvItemSettingConstant {

    public enum BusTypeEnum {

        ORIGINAL_BILL_IMPORT("originalbillimport");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
