/*
 * Replacement for the other module (kd.imc.bdm): the direct (lqpt) channel's request to enter a red
 * confirmation: requester, entering side (lrfsf 0 seller, 1 buyer), seller, buyer, blue invoice,
 * amounts to reverse, reason and lines.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;

public class RedConfirmBillApplyRequest {

    public String nsrsbh;
    public String lrfsf;
    public String xsfnsrsbh;
    public String xsfmc;
    public String gmfnsrsbh;
    public String gmfmc;
    public String lzfpdm;
    public String lzfphm;
    public BigDecimal hzcxje;
    public BigDecimal hzcxse;
    public String chyydm;
    public List<RedConfirmDetailResponse.Mx> mxList = new ArrayList<>();

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }
}
