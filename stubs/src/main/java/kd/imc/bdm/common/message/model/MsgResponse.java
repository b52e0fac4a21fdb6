/*
 * Replacement for the other module (kd.imc.bdm): the answer of an invoice service call: a code
 * (ErrorType), a message and the answer's data as JSON text.
 */
package kd.imc.bdm.common.message.model;

public class MsgResponse {

    private String errorCode;
    private String errorMsg;
    private String respData;

    public MsgResponse() {
    }

    public MsgResponse(String errorCode, String errorMsg, String respData) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.respData = respData;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
