/*
 * Maps identity document types of travelers and co-buyers from their description to their code.
 */
package kd.imc.sim.common.enums;

/**
 * 出行人、共同购买方的证件类型
 */
public enum TravelerCardTypeEnum {

    RESIDENT_ID("201", "居民身份证"),
    FOREIGN_PASSPORT("208", "外国护照"),
    HK_MACAO_PASS("210", "港澳居民来往内地通行证"),
    TAIWAN_PASS("213", "台湾居民来往大陆通行证"),
    CHINA_PASSPORT("227", "中国护照");

    private final String code;
    private final String desc;

    TravelerCardTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** 按名称取编码，未知名称原样返回 */
    public static String getCodeByDesc(String desc) {
        for (TravelerCardTypeEnum type : values()) {
            if (type.desc.equals(desc)) {
                return type.code;
            }
        }
        // An unknown description, or a value already given as a code, comes back unchanged. Null
        // returns null, since no desc equals null.
        return desc;
    }
}
