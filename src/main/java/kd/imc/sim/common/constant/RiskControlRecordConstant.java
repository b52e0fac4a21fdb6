package kd.imc.sim.common.constant;

/**
 * 防重复操作（风险控制）记录sim_risk_control_record的常量
 */
public class RiskControlRecordConstant {

    /** 受控的操作 */
    public enum ExecuteActionEnum {
        EXECUTE_ACTION_ISSUE("1", "开票"),
        EXECUTE_ACTION_REVERSAL("2", "红冲");

        private final String code;
        private final String name;

        ExecuteActionEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
