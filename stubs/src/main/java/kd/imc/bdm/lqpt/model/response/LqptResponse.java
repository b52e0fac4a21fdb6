/*
 * Replacement for the other module (kd.imc.bdm): an answer of the direct (lqpt) channel: code,
 * description and the typed data (and, for a page of a query, the count of all its elements).
 */
package kd.imc.bdm.lqpt.model.response;

import kd.imc.bdm.common.message.constant.ErrorType;

public class LqptResponse {

    private final String code;
    private final String description;
    private final Object data;
    private final int totalElement;

    public LqptResponse(String code, String description, Object data) {
        this(code, description, data, 0);
    }

    public LqptResponse(String code, String description, Object data, int totalElement) {
        this.code = code;
        this.description = description;
        this.data = data;
        this.totalElement = totalElement;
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

    public int getTotalElement() {
        return totalElement;
    }
}
