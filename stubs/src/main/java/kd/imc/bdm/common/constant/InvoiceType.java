/*
 * Replacement for the other module (kd.imc.bdm): the invoice types (field invoicetype) by code.
 * The tax-control types are issued through a tax device; the all-electronic ones ("...xdp") are not.
 */
package kd.imc.bdm.common.constant;

public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("004", true),
    PAPER_NOMAL_INVOICE("007", true),
    ELECTRICAL_SPECIAL_INVOICE("028", true),
    ELECTRICAL_NORMAL_INVOICE("026", true),
    PAPER_VOLUME_INVOICE("025", true),
    PAPER_VEHICLE_INVOICE("005", true),
    PAPER_USED_CAR_INVOICE("006", true),
    ALL_E_SPECIAL("08xdp", false),
    ALL_E_NORMAL("10xdp", false);

    private final String typeCode;
    private final boolean taxInvoice;

    InvoiceType(String typeCode, boolean taxInvoice) {
        this.typeCode = typeCode;
        this.taxInvoice = taxInvoice;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /** True for a tax-control invoice type. */
    public static boolean checkIsTaxInvoice(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.taxInvoice;
            }
        }
        return false;
    }

    /** The type's base code (its kind without the paper/electronic medium), or null for an unknown code. */
    public static String getBaseCodeByInvoiceTypeCode(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.name();
            }
        }
        return null;
    }
}
