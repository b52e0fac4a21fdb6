/*
 * Replacement for the other module (kd.imc.bdm): a tax disk's data: the next blank vehicle invoice's
 * code and number.
 */
package kd.imc.bdm.common.dto;

public class MoudleDataDTO {

    private String jdcfpdm;
    private String jdcfphm;

    public String getJdcfpdm() {
        return jdcfpdm;
    }

    public void setJdcfpdm(String jdcfpdm) {
        this.jdcfpdm = jdcfpdm;
    }

    public String getJdcfphm() {
        return jdcfphm;
    }

    public void setJdcfphm(String jdcfphm) {
        this.jdcfphm = jdcfphm;
    }
}
