/*
 * Replacement for the other module (kd.imc.bdm): what a callback to a business system is made of:
 * the invoice, the system, the interface and its address.
 */
package kd.imc.bdm.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class CallBackProcessVo {

    private final DynamicObject invoice;
    private final String systemSource;
    private final String businessCode;
    private final String url;
    private String callbackno;

    public CallBackProcessVo(DynamicObject invoice, String systemSource, String businessCode, String url) {
        this.invoice = invoice;
        this.systemSource = systemSource;
        this.businessCode = businessCode;
        this.url = url;
    }

    public DynamicObject getInvoice() {
        return invoice;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public String getUrl() {
        return url;
    }

    public String getCallbackno() {
        return callbackno;
    }

    public void setCallbackno(String callbackno) {
        this.callbackno = callbackno;
    }
}
