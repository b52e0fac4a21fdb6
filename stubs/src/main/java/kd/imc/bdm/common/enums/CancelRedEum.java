/*
 * Replacement for the other module (kd.imc.bdm): why receivables of invoicing requests are written
 * off (cancelling or reversing their invoices).
 */
package kd.imc.bdm.common.enums;

public enum CancelRedEum {
    ISSUE_RED_NORMAL("红冲普票"),
    ISSUE_RED_CONFIRM("红字确认单开具红票"),
    INVALID_INVOICE("作废发票");

    private final String name;

    CancelRedEum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
