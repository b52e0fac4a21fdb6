/*
 * Replacement for the other module (kd.imc.bdm): permission items of the invoicing apps.
 */
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {

    BDM_TITLE_IMPORT("4715a0df000000ac"),
    IMC_IMPORT("4715a0df000000ad"),
    IMC_SIM_INVOICE("4715a0df000000ae"),
    ITEM_DELETE("4715e1f1000000a1"),
    BTN_RE_SEND("4715a0df000000af"),
    INVOICE_PRINT("4715a0df000000b0"),
    IMC_SIM_CANCEL_INVOICE("4715a0df000000b1");

    private final String permId;

    ImcPermItemEnum(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
