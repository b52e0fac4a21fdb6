/*
 * Replacement for the other module (kd.imc.bdm): blue or red issue (field issuetype).
 */
package kd.imc.bdm.common.constant;

public enum IssueType {

    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
