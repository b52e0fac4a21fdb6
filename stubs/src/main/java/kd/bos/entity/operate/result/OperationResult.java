/*
 * Stand-in for the host platform (kd.bos): the outcome of an operation: the bills it went through,
 * its message and the validators' and plug-ins' errors.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message = "";
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (message.isEmpty() ? "" : ": " + message) + (errors.isEmpty() ? "" : " " + errors);
    }

    private final java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();

    /** The numbers of the bills the operation succeeded on, by primary key. */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }
}
