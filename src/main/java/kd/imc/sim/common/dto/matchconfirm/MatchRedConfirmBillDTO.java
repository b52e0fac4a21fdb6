/*
 * Result of matching a negative bill against red confirmation bills: a status code plus one entry
 * per matched line. items starts as an empty list and is null only if setItems is given null.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.util.ArrayList;
import java.util.List;

/**
 * 负数单据匹配红字确认单的结果：匹配状态与各明细的匹配
 */
public class MatchRedConfirmBillDTO {

    private String matchStatusCode;
    private List<MatchRedConfirmBillItemDTO> items = new ArrayList<>();

    public String getMatchStatusCode() { return matchStatusCode; }
    public void setMatchStatusCode(String matchStatusCode) { this.matchStatusCode = matchStatusCode; }
    public List<MatchRedConfirmBillItemDTO> getItems() { return items; }
    public void setItems(List<MatchRedConfirmBillItemDTO> items) { this.items = items; }
}
