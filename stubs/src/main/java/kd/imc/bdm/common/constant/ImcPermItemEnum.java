/*
 * Replacement for the other module (kd.imc.bdm): the permission items of the invoicing app.
 */
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {
    IMC_SIM_INVOICE("47156aff000000ac"),
    SIM_RED("4730fc9f000004ae");

    private final String permItemId;

    ImcPermItemEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
