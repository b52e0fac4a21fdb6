package kd.imc.sim.common.constant;

/**
 * 防重发记录（sim_risk_control_record：billid 单据、entity 实体、action 动作、executetime 执行时间）
 */
public class RiskControlRecordConstant {

    /** 受防重发控制的动作 */
    public enum ExecuteActionEnum {
        EXECUTE_ACTION_ISSUE("issue"),
        EXECUTE_ACTION_REVERSAL("reversal");

        private final String value;

        ExecuteActionEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
