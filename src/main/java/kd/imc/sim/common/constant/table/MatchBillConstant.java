/*
 * Holds match-bill constants. Each status code is turned into a localized description, with an
 * empty string when the code is unknown.
 */
package kd.imc.sim.common.constant.table;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 负数匹配单（sim_match_bill）的常量
 */
public class MatchBillConstant {

    /**
     * 匹配状态：单据与明细共用
     */
    public enum MatchStatusEnum {
        UN_PROCESS("0", "未处理"),
        MATCH_SUCCESS("1", "匹配成功"),
        MATCH_PART_SUCCESS("5", "部分匹配"),
        MATCH_FAIL("-1", "匹配失败");

        private final String code;
        private final String desc;

        MatchStatusEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        /** 未知状态为空串 */
        public static String getDescByCode(String code) {
            // The first constant with an equal code is used. Its text is loaded through ResManager
            // under the key "MatchStatusEnum_" plus the constant name, with desc as the default. A
            // null or unknown code gives "".
            return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst()
                    .map(e -> ResManager.loadKDString(e.desc, "MatchStatusEnum_" + e.name(), "imc-sim-common")).orElse("");
        }
    }
}
