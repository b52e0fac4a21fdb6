/*
 * Replacement for the other module (kd.imc.bdm): permission items of the invoicing apps.
 */
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {

    BDM_TITLE_IMPORT("4715a0df000000ac"),
    IMC_IMPORT("4715a0df000000ad"),
    ITEM_NEW("47150e89000000ac");

    private final String permId;

    ImcPermItemEnum(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
