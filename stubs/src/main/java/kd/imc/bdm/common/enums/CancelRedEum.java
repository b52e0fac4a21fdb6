/*
 * Replacement for the other module (kd.imc.bdm): why receivables are written off with an invoice.
 */
package kd.imc.bdm.common.enums;

public enum CancelRedEum {
    ISSUE_RED_NORMAL("1", "红冲普票"),
    INVALID_INVOICE("3", "作废发票");

    private final String code;
    private final String name;

    CancelRedEum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
