/*
 * Enumerates open-API interface codes. BILL_PUSH carries "BILL.PUSH", which getCode returns.
 */
package kd.imc.sim.common.constant;

/**
 * 开放接口的接口编码（发票的来源接口）
 */
public enum OpenApiInterfaceCodeEnum {
    /** 单据推送开票 */
    BILL_PUSH("BILL.PUSH");

    private final String code;

    OpenApiInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
