/*
 * Maps passenger transport types between a code and a description. It offers lookups both ways and
 * a list of every description in declaration order.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输的交通工具类型
 */
public enum TransportTypeEnum {

    FLIGHT("1", "飞机"),
    TRAIN("2", "火车"),
    LONG_BUS("3", "长途汽车"),
    PUBLIC("4", "公共交通"),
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

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a new list on each call, so callers may change the result freely.
     */
    public static List<String> getTransportDescList() {
        List<String> list = new ArrayList<>();
        for (TransportTypeEnum type : values()) {
            list.add(type.desc);
        }
        return list;
    }

    /** 按名称取编码，未知名称原样返回 */
    public static String getCodeByDesc(String desc) {
        for (TransportTypeEnum type : values()) {
            if (type.desc.equals(desc)) {
                return type.code;
            }
        }
        // Falls back to the input, so text that is already a code, or any unknown text, passes
        // through unchanged. For example, getCodeByDesc("2") returns "2". A null argument returns
        // null.
        return desc;
    }

    /** 编码对应的描述，未知编码返回空串 */
    public static String getDescByCode(String code) {
        for (TransportTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.desc;
            }
        }
        // A null or unknown code returns an empty string rather than null, because
        // type.code.equals(null) is false for every constant.
        return "";
    }
}
