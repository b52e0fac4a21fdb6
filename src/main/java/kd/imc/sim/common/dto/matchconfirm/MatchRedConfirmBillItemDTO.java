/*
 * Links one line of a match or merge bill, by its id, to the confirmation lines it matched, and
 * several lines can be held in the list. matchResult starts empty rather than null. The id is
 * boxed, so it reads null until set.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.util.ArrayList;
import java.util.List;

/**
 * 负数单据的一行明细匹配到的红字确认单明细
 */
public class MatchRedConfirmBillItemDTO {

    private Long matchOrMergeItemId;
    private List<MatchRedConfirmResultDTO> matchResult = new ArrayList<>();

    public Long getMatchOrMergeItemId() { return matchOrMergeItemId; }
    public void setMatchOrMergeItemId(Long matchOrMergeItemId) { this.matchOrMergeItemId = matchOrMergeItemId; }
    public List<MatchRedConfirmResultDTO> getMatchResult() { return matchResult; }
    public void setMatchResult(List<MatchRedConfirmResultDTO> matchResult) { this.matchResult = matchResult; }
}
