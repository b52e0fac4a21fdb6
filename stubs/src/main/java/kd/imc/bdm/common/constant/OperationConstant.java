/*
 * Replacement for the other module (kd.imc.bdm): reading the errors of an operation's result.
 */
package kd.imc.bdm.common.constant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationConstant {

    /** The result's message and its validators' errors, one a line. */
    public static String getErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            messages.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return String.join("\n", messages);
    }

    /** getErrorMsg after the prefix. */
    public static String getErrorMsg(OperationResult result, String prefix) {
        return (prefix == null ? "" : prefix) + getErrorMsg(result);
    }
}
