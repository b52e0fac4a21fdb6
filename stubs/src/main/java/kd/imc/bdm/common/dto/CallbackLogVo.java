/*
 * Replacement for the other module (kd.imc.bdm): a callback log (invsm_callback_log) as a bean; its
 * fields carry the log's field names.
 */
package kd.imc.bdm.common.dto;

public class CallbackLogVo {

    private String callbackno;
    private String invoiceCode;
    private String invoiceNo;
    private String systemSource;
    private String business_type;
    private String callback_url;

    public String getCallbackno() {
        return callbackno;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public String getBusinessType() {
        return business_type;
    }

    public void setBusinessType(String businessType) {
        this.business_type = businessType;
    }

    public String getCallbackUrl() {
        return callback_url;
    }
}
