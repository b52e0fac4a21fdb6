/*
 * Replacement for the other module (kd.imc.bdm): a business system's answer to a callback; code "0"
 * is success.
 */
package kd.imc.bdm.common.openapi;

public class CallbackResponseVo {

    private final String code;
    private final String message;

    public CallbackResponseVo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
