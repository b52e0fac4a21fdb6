/*
 * Replacement for the other module (kd.imc.bdm): the kinds of callback logs (callbacktype).
 */
package kd.imc.bdm.common.enums;

public enum CallBackLogTypeEnum {
    issue("1"),
    fillin("2");

    private final String value;

    CallBackLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
