/*
 * Replacement for the other module (kd.imc.bdm): the tax platform's answer to a login of an all-electronic account.
 */
package kd.imc.bdm.common.dto.allele;

public class AllEleTaxPlatformResponseDTO {

    private String errcode;
    private String description;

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
}
