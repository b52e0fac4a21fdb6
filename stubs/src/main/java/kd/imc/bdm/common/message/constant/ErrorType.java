/*
 * Replacement for the other module (kd.imc.bdm): answer codes of the tax interfaces.
 */
package kd.imc.bdm.common.message.constant;

public enum ErrorType {
    SUCCESS("0000"),
    /** 已提交，异步开具 */
    SUBMITED("0001"),
    FAIL("9999"),
    /** 参数为空或不合法 */
    EMPTY_PARAM("0002");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The answer's name, as a message shows it. */
    public String getName() {
        switch (this) {
            case SUCCESS:
                return "成功";
            case SUBMITED:
                return "已提交，异步开具";
            case EMPTY_PARAM:
                return "参数为空或不合法";
            default:
                return "失败";
        }
    }
}
