/*
 * Replacement for the other module (kd.imc.bdm): an answer of the direct (lqpt) channel: code,
 * description and the typed data.
 */
package kd.imc.bdm.lqpt.model.response;

import kd.imc.bdm.common.message.constant.ErrorType;

public class LqptResponse {

    private final String code;
    private final String description;
    private final Object data;

    public LqptResponse(String code, String description, Object data) {
        this.code = code;
        this.description = description;
        this.data = data;
    }

    public boolean success() {
        return ErrorType.SUCCESS.getCode().equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Object getData() {
        return data;
    }
}
