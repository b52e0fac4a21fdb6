/*
 * Replacement for the other module (kd.imc.bdm): what a print or invalidation dialog works on:
 * invoices, vehicle invoices, the lists of goods of invoices.
 */
package kd.imc.bdm.common.constant;

public enum PrintTypeEnum {
    INVOICE_PRINT("1"),
    VEHICLE_PRINT("2"),
    QD_PRINT("3");

    private final String type;

    PrintTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
