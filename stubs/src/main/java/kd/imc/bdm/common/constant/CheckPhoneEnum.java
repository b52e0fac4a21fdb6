/*
 * Replacement for the other module (kd.imc.bdm): the delivery check of an org's message setting;
 * DEFAULT: an electronic invoice needs the buyer's phone or mail.
 */
package kd.imc.bdm.common.constant;

public enum CheckPhoneEnum {

    DEFAULT("1");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
