/*
 * Replacement for the other module (kd.imc.bdm): the tax services an invoicing point may be
 * authorized for (bdm_invoice_permission: epinfo, servergroup, authstate).
 */
package kd.imc.bdm.common.constant;

public enum PermissionEnum {
    ISSUE_INVOICE_SERVICE("10001");

    private final String permissionNo;

    PermissionEnum(String permissionNo) {
        this.permissionNo = permissionNo;
    }

    public String getPermissionNo() {
        return permissionNo;
    }
}
