/*
 * Result of checking a manually chosen red confirmation bill. canUsed, which defaults to false,
 * decides whether errorMsg or result is the field to read.
 */
package kd.imc.sim.common.dto.matchconfirm;

/**
 * 手工选择的红字确认单能否用于匹配单：不能时的原因，能时的匹配结果
 */
public class CheckRedConfirmDTO {

    private boolean canUsed;
    private String errorMsg;
    private MatchRedConfirmBillDTO result;

    public boolean isCanUsed() { return canUsed; }
    public void setCanUsed(boolean canUsed) { this.canUsed = canUsed; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public MatchRedConfirmBillDTO getResult() { return result; }
    public void setResult(MatchRedConfirmBillDTO result) { this.result = result; }
}
