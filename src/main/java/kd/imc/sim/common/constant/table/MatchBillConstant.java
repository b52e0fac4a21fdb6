package kd.imc.sim.common.constant.table;

/**
 * 匹配单（sim_match_bill）常量
 */
public class MatchBillConstant {

    /**
     * 匹配状态（matchstatus、明细 itemmatchstatus）
     */
    public enum MatchStatusEnum {
        MATCH_FAIL("0"),
        MATCH_SUCCESS("1"),
        MATCH_PART_SUCCESS("2");

        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
