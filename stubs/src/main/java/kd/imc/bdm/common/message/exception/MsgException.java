/*
 * Replacement for the other module (kd.imc.bdm): a business error with its message.
 */
package kd.imc.bdm.common.message.exception;

import kd.bos.exception.KDBizException;

public class MsgException extends KDBizException {

    public MsgException(String message) {
        super(message);
    }

    public String getErrorMsg() {
        return getMessage();
    }
}
