/*
 * Replacement for the other module (kd.imc.bdm): the answer of a tax device component.
 */
package kd.imc.bdm.common.dto;

public class ComponentResponse<T> {

    private String errcode;
    private String description;
    private T data;

    public ComponentResponse(String errcode, String description, T data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }

    public boolean isSucess() {
        return "0000".equals(errcode);
    }

    /** The answer's data. */
    public T getResponse() {
        return data;
    }
}
