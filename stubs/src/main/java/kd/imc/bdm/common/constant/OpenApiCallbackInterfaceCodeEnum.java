/*
 * Replacement for the other module (kd.imc.bdm): the interfaces of the callbacks to the business
 * system that sent a bill.
 */
package kd.imc.bdm.common.constant;

public enum OpenApiCallbackInterfaceCodeEnum {
    INVOICE_OPEN("INVOICE.OPEN.CALLBACK"),
    INVOICE_RED("INVOICE.RED.CALLBACK"),
    INVOICE_FILL_IN("INVOICE.FILLIN.CALLBACK"),
    INVOICE_CANCEL_FILL_IN("INVOICE.CANCELFILLIN.CALLBACK");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
