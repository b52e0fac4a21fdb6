/*
 * Replacement for the other module (kd.imc.bdm): the push status of an invoice (pushstatus).
 */
package kd.imc.bdm.common.enums;

public enum PushStatusEnum {
    none("0"),
    underway("1"),
    success("2"),
    failed("3");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
