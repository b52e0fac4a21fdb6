/*
 * Replacement for the other module (kd.imc.bdm): the reasons for a red invoice (field redreason).
 */
package kd.imc.bdm.common.constant.table;

public enum RedReasonEnum {

    INVOICE_ERR("1"), SALES_RETURN("2"), SERVICE_STOP("3"), SALES_ALLOWANCE("4");

    private final String typeCode;

    RedReasonEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
