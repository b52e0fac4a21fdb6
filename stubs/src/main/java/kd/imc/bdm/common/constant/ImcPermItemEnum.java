/*
 * Replacement for the other module (kd.imc.bdm): permission items of the invoicing apps.
 */
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {

    BDM_TITLE_IMPORT("4715a0df000000ac"),
    IMC_IMPORT("4715a0df000000ad"),
    IMC_BILL_WITHDRAW, IMC_CLOSEBILLS, IMC_NEXT_QUERY, IMC_SIM_ADDRELATEINVOICE, IMC_SIM_BILL_PRATIQUES_PART, IMC_SIM_BILL_PROCESS,
    IMC_SIM_BILL_TEMP_SAVE_PREVIEW, IMC_SIM_CANCELRELATEINVOICE, IMC_SIM_CANCEL_INVOICE, IMC_SIM_OPEN_INVOICE, IMC_SIM_QUERYINVOICES,
    IMC_SIM_SHOW_INVOICE, ITEMS_IMPORT,
    INVOICE_PRINT, SIM_RED, ITEM_DOWNLOAD, BTN_DOWNLOAD, IMC_SIM_INVOICE, ITEM_NEW, ITEM_DELETE, BTN_RE_SEND;

    private final String permId;

    ImcPermItemEnum(String permId) {
        this.permId = permId;
    }

    /** An item known by its name. */
    ImcPermItemEnum() {
        this.permId = name();
    }

    public String getPermId() {
        return permId;
    }
}
