/*
 * Replacement for the other module (kd.imc.bdm): a business error with a code and a message meant
 * for the user.
 */
package kd.imc.bdm.common.message.exception;

public class MsgException extends RuntimeException {

    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorMsg) {
        this("9999", errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
