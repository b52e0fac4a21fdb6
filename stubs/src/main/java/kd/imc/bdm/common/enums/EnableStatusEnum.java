/*
 * Replacement for the other module (kd.imc.bdm): the enable state of base data.
 */
package kd.imc.bdm.common.enums;

public enum EnableStatusEnum {
    ENABLE("1"), DISABLE("0");

    private final String status;

    EnableStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
