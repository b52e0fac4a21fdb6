/*
 * Replacement for the other module (kd.imc.bdm): special business types of invoices (specialtype).
 */
package kd.imc.bdm.file.fpy.enums;

public enum SpecialTypeEnum {
    NORMAL("00"),
    PURCHASE_OF_AGRICULTURAL_PRODUCTS("02"),
    PURCHASE_OF_AGRICULTURAL_PRODUCTS_02("16");

    private final String value;

    SpecialTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of the value; null for an unknown one. */
    public static SpecialTypeEnum getSpecialTypeByValue(String value) {
        for (SpecialTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
