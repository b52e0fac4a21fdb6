/*
 * Replacement for the other module (kd.imc.bdm): what is printed on paper: invoices, their lists
 * of goods, vehicle invoices.
 */
package kd.imc.bdm.common.constant;

public enum PrintTypeEnum {
    FP_PRINT("1"), QD_PRINT("2"), VEHICLE_PRINT("3");

    private final String type;

    PrintTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
