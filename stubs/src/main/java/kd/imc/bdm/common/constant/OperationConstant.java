/*
 * Replacement for the other module (kd.imc.bdm): reading an operation's result.
 */
package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

public class OperationConstant {

    /** The messages of the result's errors, one a line; the result's message when it has none. */
    public static String getErrorMsg(OperationResult result) {
        StringBuilder message = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(e -> message.append(message.length() > 0 ? "\n" : "").append(e.getMessage()));
        return message.length() > 0 ? message.toString() : result.getMessage();
    }
}
