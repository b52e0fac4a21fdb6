/*
 * Replacement for the other module (kd.imc.bdm): a business error with its message.
 */
package kd.imc.bdm.common.message.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class MsgException extends KDBizException {

    public MsgException(String message) {
        super(message);
    }

    public String getErrorMsg() {
        return getMessage();
    }

    /** An error with the code of the module's interfaces and its message. */
    public MsgException(String errorCode, String message) {
        super(new ErrorCode(errorCode, message));
    }
}
