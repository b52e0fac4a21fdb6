package kd.imc.sim.common.enums;

/**
 * 旅客运输工具类型
 */
public enum TransportTypeEnum {
    PLANE("1", "飞机"),
    TRAIN("2", "火车"),
    COACH("3", "长途汽车"),
    PUBLIC_TRANSPORT("4", "公共交通"),
    TAXI("5", "出租车"),
    CAR("6", "汽车"),
    SHIP("7", "船舶"),
    OTHER("9", "其他");

    private final String code;
    private final String desc;

    TransportTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** 编码对应的描述，未知编码返回空串 */
    public static String getDescByCode(String code) {
        for (TransportTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.desc;
            }
        }
        return "";
    }
}
