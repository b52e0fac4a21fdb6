/*
 * Splits comma-separated text into trimmed, non-empty items. Null gives an empty list, and " a ,
 * ,b" gives [a, b].
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionsUtils {

    /**
     * 逗号分隔的文本转列表，去掉空项，如 ",10xdp,08xdp," 为 [10xdp, 08xdp]
     */
    public static List<String> getListFromStr(String text) {
        List<String> list = new ArrayList<>();
        for (String one : (text == null ? "" : text).split(",")) {
            if (!one.trim().isEmpty()) {
                list.add(one.trim());
            }
        }
        return list;
    }
}
