/*
 * Replacement for the other module (kd.imc.bdm): whether an electronic invoice needs the buyer's
 * phone or mail: DEFAULT (one of them is required) or NO_CHECK.
 */
package kd.imc.bdm.common.constant;

public enum CheckPhoneEnum {

    DEFAULT("1"),
    NO_CHECK("0");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
