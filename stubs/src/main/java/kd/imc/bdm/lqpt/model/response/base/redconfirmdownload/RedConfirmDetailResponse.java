/*
 * Replacement for the other module (kd.imc.bdm): a red confirmation as the direct (lqpt) channel
 * answers it: number, uuid, entering side, seller, buyer, blue invoice, amounts, state, entry date,
 * red invoice number and lines.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.List;

public class RedConfirmDetailResponse {

    public String hzqrdbh;
    public String uuid;
    public String lrfsf;
    public String xsfnsrsbh;
    public String xsfmc;
    public String gmfnsrsbh;
    public String gmfmc;
    public String lzfpdm;
    public String lzfphm;
    public BigDecimal hzcxje;
    public BigDecimal hzcxse;
    public String hzqrxxztDm;
    public String lrrq;
    public String hzfphm;
    public List<Mx> mxList;

    /** A line: name, quantity, unit price, amount, tax rate, tax. */
    public static class Mx {
        public String xmmc;
        public BigDecimal sl;
        public BigDecimal dj;
        public BigDecimal je;
        public BigDecimal slv;
        public BigDecimal se;
    }
}
