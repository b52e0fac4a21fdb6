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
    ALL_E_NORMAL("10xdp", false),
    ALL_E_VEHICLE_NORMAL("83xdp", false),
    ALL_E_VEHICLE_NORMAL_ELE("06xdp", false),
    ALL_E_PAPER_USED_CAR("84xdp", false),
    ALL_E_PAPER_USED_CAR_ELE("51xdp", false);

    private final String typeCode;
    private final boolean taxInvoice;

    InvoiceType(String typeCode, boolean taxInvoice) {
        this.typeCode = typeCode;
        this.taxInvoice = taxInvoice;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /** True for a tax-control invoice type, given by its code or its name (getDescription). */
    public static boolean checkIsTaxInvoice(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode) || getDescription(type.typeCode).equals(typeCode)) {
                return type.taxInvoice;
            }
        }
        return false;
    }

    /** The invoice type's name, as a template's sheet writes it; "" for an unknown code. */
    public static String getDescription(String typeCode) {
        switch (String.valueOf(typeCode)) {
            case "004": return "增值税专用发票";
            case "007": return "增值税普通发票";
            case "028": return "增值税电子专用发票";
            case "026": return "增值税电子普通发票";
            case "025": return "增值税普通发票(卷票)";
            case "005": return "机动车销售统一发票";
            case "006": return "二手车销售统一发票";
            case "08xdp": return "电子发票(增值税专用发票)";
            case "10xdp": return "电子发票(普通发票)";
            case "83xdp": return "数电纸质发票(机动车销售统一发票)";
            case "06xdp": return "电子发票(机动车销售统一发票)";
            case "84xdp": return "数电纸质发票(二手车销售统一发票)";
            case "51xdp": return "电子发票(二手车销售统一发票)";
            default: return "";
        }
    }

    /** The code of a type's name; null for an unknown or blank name. */
    public static String getCodeByDesc(String description) {
        for (InvoiceType type : values()) {
            if (!isBlankText(description) && getDescription(type.typeCode).equals(description.trim())) {
                return type.typeCode;
            }
        }
        return null;
    }

    private static boolean isBlankText(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Vehicle and used car invoice types. */
    public static final java.util.List<String> VehicleTypeCodes = java.util.Arrays.asList(
            PAPER_VEHICLE_INVOICE.typeCode, PAPER_USED_CAR_INVOICE.typeCode);

    /** The type's base code, as the tax platform's invoice pool codes it (10xdp: 82), or null for an unknown code. */
    public static String getBaseCodeByInvoiceTypeCode(String typeCode) {
        String[] codes = {"004", "01", "007", "04", "026", "10", "028", "08", "025", "11", "005", "03", "006", "15",
            "08xdp", "81", "10xdp", "82", "83xdp", "12", "06xdp", "12", "84xdp", "13", "51xdp", "13"};
        for (int i = 0; i < codes.length; i += 2) {
            if (codes[i].equals(typeCode)) {
                return codes[i + 1];
            }
        }
        return null;
    }

    /** This type's name. */
    public String getDescription() {
        return getDescription(typeCode);
    }
}
