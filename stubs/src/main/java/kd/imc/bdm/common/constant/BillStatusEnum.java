/*
 * Replacement for the other module (kd.imc.bdm): the approval status of a bill (field billstatus).
 */
package kd.imc.bdm.common.constant;

public enum BillStatusEnum {

    TEMP_SAVE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "imc-bdm-common")),
    IN_AUDIT("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "imc-bdm-common")),
    AUDIT_SUCCESS("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "imc-bdm-common")),
    NO_APPROVAL_REQUIRED("D", new MultiLangEnumBridge("免审核", "BillStatusEnum_3", "imc-bdm-common"));

    /** The statuses of bills that need no more approval: audited (C) or needing none (D). */
    public static final java.util.List<String> notApproval = java.util.Arrays.asList("C", "D");

    private final String code;
    private final MultiLangEnumBridge name;

    BillStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** A bill that may still be edited and saved: temp-saved (A) or needing no approval (D). */
    public static boolean isEditStatus(Object billStatus) {
        return TEMP_SAVE.code.equals(String.valueOf(billStatus)) || NO_APPROVAL_REQUIRED.code.equals(String.valueOf(billStatus));
    }
}
