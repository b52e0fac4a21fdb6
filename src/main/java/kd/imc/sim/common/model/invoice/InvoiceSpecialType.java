/*
 * Classifies special business type codes: whether a code is a known all-electronic type and
 * whether it allows only one goods row. The nested enum converts between codes and names.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Arrays;
import java.util.List;

/**
 * 特定业务类型（字段 specialtype）
 */
public class InvoiceSpecialType {

    /** 只允许一行商品行的数电特定业务 */
    private static final List<String> ONE_ROW = Arrays.asList("E03", "E04", "E05", "E09");

    /** 数电票的特定业务（E 开头），"00" 为非特定业务 */
    public static boolean allEleSpecialType(String specialType) {
        // The code must be known and start with E: E01 is true, while 11, 00 and an unknown E99
        // are false.
        return InvoiceSpecialTypeEnum.of(specialType) != null && specialType.startsWith("E");
    }

    public static boolean allEleSpecialOneRow(String specialType) {
        // A plain list lookup over building, freight, property sale and passenger transport (E03,
        // E04, E05, E09).
        return ONE_ROW.contains(specialType);
    }

    public enum InvoiceSpecialTypeEnum {

        NONE("00", "非特定业务"),
        TOBACCO("11", "卷烟"),
        OIL("E01", "成品油"),
        BUILDING("E03", "建筑服务"),
        FREIGHT("E04", "货物运输服务"),
        ESTATE_SALE("E05", "不动产销售"),
        ESTATE_LEASE("E06", "不动产经营租赁服务"),
        VEHICLE_VESSEL("E07", "代收车船税"),
        PASSENGER("E09", "旅客运输服务"),
        FARM_PRODUCE_SALE("E12", "自产农产品销售"),
        MOTOR_VEHICLE("E14", "机动车"),
        ALL_E_TOBACCO("E18", "卷烟（数电票）");

        private final String code;
        private final String description;

        InvoiceSpecialTypeEnum(String code, String description) {
            this.code = code;
            this.description = description;
        }

        static InvoiceSpecialTypeEnum of(String code) {
            // Linear search; an unknown or null code gives null.
            return Arrays.stream(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
        }

        /** 导入模板中的名称转编码，空或未知名称为非特定业务 "00" */
        public static String getCodeByExcelDescription(String description) {
            // Descriptions must match exactly; no match gives 00.
            return Arrays.stream(values()).filter(t -> t.description.equals(description)).map(t -> t.code).findFirst().orElse(NONE.code);
        }

        public static String getDescriptionByCode(String code) {
            InvoiceSpecialTypeEnum type = of(code);
            // An unknown code gives an empty string.
            return type == null ? "" : type.description;
        }
    }
}
