/*
 * Replacement for the other module (kd.imc.bdm): the direct (lqpt) channel's answer to a red
 * confirmation entered: its uuid, number and state.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmapply;

public class RedConfirmBillApplyResponse {

    public String uuid;
    public String hzfpxxqrdbh;
    public String hzqrxxztDm;

    public String getUuid() {
        return uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }
}
