/*
 * Replacement for the other module (kd.imc.bdm): the kind of buyer of an invoice title (field buyertype).
 */
package kd.imc.bdm.common.constant;

public enum InvoiceBuyerTypeEnum {

    company("1"), person("2"), NO_COMPANY_PERSON("3");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
