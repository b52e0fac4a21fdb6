/*
 * Replacement for the other module (kd.imc.bdm): the issue status of an invoice (issuestatus).
 */
package kd.imc.bdm.common.enums;

public enum IssueStatusEnum {
    ok("0", "开票成功"),
    failed("1", "开票失败"),
    underway("2", "开票中"),
    none("3", "待开票");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The code of the status with this name, or null. */
    public static String getCode(String name) {
        for (IssueStatusEnum status : values()) {
            if (status.name.equals(name)) {
                return status.code;
            }
        }
        return null;
    }
}
