/*
 * Replacement for the other module (kd.imc.bdm): a business error with a code and a message meant
 * for the user.
 */
package kd.imc.bdm.common.message.exception;

public class MsgException extends RuntimeException {

    private final String errorCode;

    public MsgException(String message) {
        this("9999", message);
    }

    public MsgException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return getMessage();
    }
}
