package kd.imc.sim.common.constant;

/**
 * 风险管控记录（sim_risk_control_record）
 */
public class RiskControlRecordConstant {

    /** 管控的执行动作 */
    public enum ExecuteActionEnum {
        EXECUTE_ACTION_ISSUE("issue");

        private final String code;

        ExecuteActionEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
