/*
 * Replacement for the other module (kd.imc.bdm): a request to a tax device's component: the
 * operation (czlx), the invoice type, the device's tax number and the data.
 */
package kd.imc.bdm.common.dto;

public class ComponentRequest {

    private final String czlx;
    private final Object fplxdm;
    private final Object nsrsbh;
    private final Object data;

    public ComponentRequest(String czlx, Object fplxdm, Object nsrsbh, Object data) {
        this.czlx = czlx;
        this.fplxdm = fplxdm;
        this.nsrsbh = nsrsbh;
        this.data = data;
    }

    public String getCzlx() {
        return czlx;
    }

    public Object getFplxdm() {
        return fplxdm;
    }

    public Object getNsrsbh() {
        return nsrsbh;
    }

    public Object getData() {
        return data;
    }
}
