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

    /** The custom parameters that the login form was opened with, handed back to its opener. */
    private java.util.Map<String, Object> customParams;

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(java.util.Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
