/*
 * Holds the action values written to the record table, plus the mapping from form button keys to
 * actions.
 */
package kd.imc.sim.common.constant;

/**
 * 防重发记录（sim_risk_control_record：billid 单据、entity 实体、action 动作、executetime 执行时间）
 */
public class RiskControlRecordConstant {

    /** 受防重发控制的动作 */
    public enum ExecuteActionEnum {
        EXECUTE_ACTION_ISSUE("issue"),
        EXECUTE_ACTION_REVERSAL("reversal"),
        EXECUTE_ACTION_UPLOAD("upload"),
        EXECUTE_ACTION_CONFIRM("confirm");

        private final String value;

        ExecuteActionEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** 按钮对应的动作：上传（btn_submit）、确认（btn_confirm）、红冲（btn_red） */
        public static ExecuteActionEnum getExecuteActionEnumByButtonKey(String buttonKey) {
            // String.valueOf turns null into "null", which falls to default instead of making the
            // switch throw NullPointerException.
            switch (String.valueOf(buttonKey)) {
                case "btn_submit":
                    return EXECUTE_ACTION_UPLOAD;
                case "btn_confirm":
                    return EXECUTE_ACTION_CONFIRM;
                case "btn_red":
                    return EXECUTE_ACTION_REVERSAL;
                default:
                    // Unmapped buttons give null. The issue action has no button here, so callers
                    // must handle null.
                    return null;
            }
        }
    }
}
