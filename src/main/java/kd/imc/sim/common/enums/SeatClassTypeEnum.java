/*
 * Lists passenger seat classes, each tied to a TransportTypeEnum, and returns the class names
 * allowed for a transport given by its description.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输的座位等级，按交通工具
 */
public enum SeatClassTypeEnum {

    FIRST_CABIN(TransportTypeEnum.FLIGHT, "头等舱"),
    BUSINESS_CABIN(TransportTypeEnum.FLIGHT, "商务舱"),
    ECONOMY_CABIN(TransportTypeEnum.FLIGHT, "经济舱"),
    BUSINESS_SEAT(TransportTypeEnum.TRAIN, "商务座"),
    FIRST_SEAT(TransportTypeEnum.TRAIN, "一等座"),
    SECOND_SEAT(TransportTypeEnum.TRAIN, "二等座"),
    HARD_SEAT(TransportTypeEnum.TRAIN, "硬座"),
    SOFT_SLEEPER(TransportTypeEnum.TRAIN, "软卧"),
    HARD_SLEEPER(TransportTypeEnum.TRAIN, "硬卧"),
    SHIP_FIRST(TransportTypeEnum.SHIP, "一等舱"),
    SHIP_SECOND(TransportTypeEnum.SHIP, "二等舱"),
    SHIP_THIRD(TransportTypeEnum.SHIP, "三等舱");

    private final TransportTypeEnum transport;
    /**
     * This field is separate from Enum.name(), which still returns the constant identifier, such
     * as FIRST_CABIN.
     */
    private final String name;

    SeatClassTypeEnum(TransportTypeEnum transport, String name) {
        this.transport = transport;
        this.name = name;
    }

    /** 交通工具（名称）可选的座位等级 */
    public static List<String> getSeatClassNameByDesc(String transportDesc) {
        List<String> names = new ArrayList<>();
        for (SeatClassTypeEnum seat : values()) {
            // Compares against the transport's description, not its code. For example, 火车 returns
            // the six train classes in declaration order. LONG_BUS, PUBLIC, TAXI, CAR, OTHER,
            // unknown text or null all give an empty list.
            if (seat.transport.getDesc().equals(transportDesc)) {
                names.add(seat.name);
            }
        }
        return names;
    }
}
