/*
 * Replacement for the other module (kd.imc.bdm): the kinds of issuing device (an invoice's
 * issuesource, a device's type).
 */
package kd.imc.bdm.common.constant;

public enum EquipmentType {
    GOLD_TAX_DISC("1", "金税盘"),
    TAX_UKEY("2", "税控盘"),
    TAX_KEY("5", "税务Ukey"),
    LY_SERVER("9", "乐企服务器"),
    ALL_E("10", "数电发票"),
    RPA("12", "RPA");

    private final String code;
    private final String name;

    EquipmentType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** True for an invoice issued through the ly server (a server that issues on its own, later). */
    public static boolean isLyServer(String code) {
        return LY_SERVER.code.equals(code);
    }

    public static String getNameByCode(String code) {
        for (EquipmentType type : values()) {
            if (type.code.equals(code)) {
                return type.name;
            }
        }
        return "";
    }
}
