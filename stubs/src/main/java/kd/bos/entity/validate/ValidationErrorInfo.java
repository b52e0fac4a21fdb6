/*
 * Stand-in for the host platform (kd.bos): an error about one bill that an operation reports.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final String errorCode;
    private final ErrorLevel level;

    public ValidationErrorInfo(String dataEntityIndex, Object pkValue, int rowIndex, int subRowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(pkValue, message);
        this.errorCode = errorCode;
        this.level = level;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
