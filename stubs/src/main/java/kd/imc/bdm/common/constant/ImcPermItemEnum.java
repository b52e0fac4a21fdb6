/*
 * Replacement for the other module (kd.imc.bdm): permission items of the invoicing apps.
 */
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {

    BDM_TITLE_IMPORT("4715a0df000000ac"),
    IMC_IMPORT("4715a0df000000ad"),
    IMC_BILL_WITHDRAW, IMC_CLOSEBILLS, IMC_NEXT_QUERY, IMC_SIM_ADDRELATEINVOICE, IMC_SIM_BILL_PRATIQUES_PART, IMC_SIM_BILL_PROCESS,
    IMC_SIM_BILL_TEMP_SAVE_PREVIEW, IMC_SIM_CANCELRELATEINVOICE, IMC_SIM_CANCEL_INVOICE, IMC_SIM_OPEN_INVOICE, IMC_SIM_QUERYINVOICES,
    IMC_SIM_SHOW_INVOICE, ITEMS_IMPORT, ITEM_DOWNLOAD,
    ITEM_NEW("47150e89000000ac");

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
