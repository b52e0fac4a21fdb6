/*
 * Maps interface result codes to descriptions. Only SUCCESS ("0000") is defined, so any other code
 * has no constant here.
 */
package kd.imc.sim.common.constant;

/**
 * 接口返回的错误码
 */
public enum ErrorType {
    SUCCESS("0000", "成功");

    private final String errcode;
    private final String description;

    ErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
