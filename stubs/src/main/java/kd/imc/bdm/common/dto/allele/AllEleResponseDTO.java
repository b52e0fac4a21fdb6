/*
 * Replacement for the other module (kd.imc.bdm): a tax platform answer with one datum; it
 * succeeded when its code is ErrorType.SUCCESS.
 */
package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.message.constant.ErrorType;

public class AllEleResponseDTO<T> {

    private String errcode;
    private String description;
    private T data;

    public boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
