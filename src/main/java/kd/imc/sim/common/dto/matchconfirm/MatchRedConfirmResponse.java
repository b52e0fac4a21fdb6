/*
 * Wraps a single match result. dto stays null until set, so readers must check it.
 */
package kd.imc.sim.common.dto.matchconfirm;

/**
 * 匹配红字确认单的应答
 */
public class MatchRedConfirmResponse {

    private MatchRedConfirmBillDTO dto;

    public MatchRedConfirmBillDTO getDto() { return dto; }
    public void setDto(MatchRedConfirmBillDTO dto) { this.dto = dto; }
}
