/*
 * Replacement for the other module (kd.imc.bdm): the direct (lqpt) channel's request to answer a
 * red confirmation: confirm type qrlx Y confirms, N refuses, C revokes.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

public class RedConfirmBillConfirmRequest {

    public String nsrsbh;
    public String xsfnsrsbh;
    public String uuid;
    public String hzqrdbh;
    public String qrlx;

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }

    public void setQrlx(String qrlx) {
        this.qrlx = qrlx;
    }
}
