/*
 * Replacement for the other module (kd.imc.bdm): what a print or invalidation dialog works on.
 */
package kd.imc.bdm.common.constant;

public enum PrintTypeEnum {
    INVOICE_PRINT("1"),
    VEHICLE_PRINT("2");

    private final String type;

    PrintTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
