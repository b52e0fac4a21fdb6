/*
 * Replacement for the other module (kd.imc.bdm): the result of an asynchronous bill match (status, result and lines).
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;

/** The result of matching a bill, as posted back to the system that asked. */
public class BillMatchResultResponseVo {

    private String billNo;
    private String matchRule;
    private String matchName;
    private String matchTime;
    private String matchStatus;
    private String matchResult;
    private List<BillMatchDetailVo> billDetail;

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getMatchRule() { return matchRule; }
    public void setMatchRule(String matchRule) { this.matchRule = matchRule; }
    public String getMatchName() { return matchName; }
    public void setMatchName(String matchName) { this.matchName = matchName; }
    public String getMatchTime() { return matchTime; }
    public void setMatchTime(String matchTime) { this.matchTime = matchTime; }
    public String getMatchStatus() { return matchStatus; }
    public void setMatchStatus(String matchStatus) { this.matchStatus = matchStatus; }
    public String getMatchResult() { return matchResult; }
    public void setMatchResult(String matchResult) { this.matchResult = matchResult; }
    public List<BillMatchDetailVo> getBillDetail() { return billDetail; }
    public void setBillDetail(List<BillMatchDetailVo> billDetail) { this.billDetail = billDetail; }
}
