/*
 * Replacement for the other module (kd.imc.bdm): the direct (lqpt) channel's request for the
 * detail of a red confirmation: seller tax number, uuid, confirmation number, asking tax number.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

public class RedConfirmDetailRequest {

    public String xsfnsrsbh;
    public String uuid;
    public String hzqrdbh;
    public String nsrsbh;

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }
}
