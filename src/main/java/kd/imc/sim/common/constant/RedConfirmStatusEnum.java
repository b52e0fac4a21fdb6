/*
 * Lists the tax bureau's confirmation status codes with their descriptions. It also answers
 * whether a code allows issuing a red invoice: only "01" and "04" do, and every other code,
 * including null, does not.
 */
package kd.imc.sim.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 红字确认单确认状态（confirmstatus），税局的编码
 */
public enum RedConfirmStatusEnum {

    NO_CONFIRM("01", "无需确认"),
    BUYER_CONFIRM("02", "销方录入待购方确认"),
    SELLER_CONFIRM("03", "购方录入待销方确认"),
    ALL_CONFIRM("04", "购销双方已确认"),
    SALES_DISCOUNTS("05", "作废（销方录入购方否认）"),
    SELLER_CANCEL("06", "作废（购方录入销方否认）"),
    TIME_CANCEL("07", "作废（超72小时未确认）"),
    CREATOR_REVOKE("08", "作废（发起方撤销）"),
    CONFIRM_REVOKE("09", "作废（确认后撤销）"),
    EXCEPTION_CONFIRM("10", "作废（异常凭证）");

    /** 有效（未作废）的确认状态 */
    public static final List<String> validConfirmStatus = Arrays.asList("01", "02", "03", "04");

    private final String billCode;
    private final String desc;

    RedConfirmStatusEnum(String billCode, String desc) {
        this.billCode = billCode;
        this.desc = desc;
    }

    public String getBillCode() {
        return billCode;
    }

    /** 编码对应的状态描述，未知编码原样返回 */
    public static String getBillCodeByDesc(String billCode) {
        // Returns the description despite the method's name. "04" gives the ALL_CONFIRM
        // description, and an unknown code comes back unchanged, so the result is never null
        // unless the input is.
        for (RedConfirmStatusEnum status : values()) {
            if (status.billCode.equals(billCode)) {
                return status.desc;
            }
        }
        return billCode;
    }

    /** 可直接红冲（无需确认或双方已确认）的状态 */
    public static boolean isQuickRedByNumber(String billCode) {
        // equals is called on the constants, so a null code just yields false.
        return NO_CONFIRM.billCode.equals(billCode) || ALL_CONFIRM.billCode.equals(billCode);
    }

    /** 不能开具红票的状态：可红冲以外的 */
    public static boolean isNotInvoiceByNumber(String billCode) {
        // Exact complement of the check above: "02" or null gives true, and "01" gives false.
        return !isQuickRedByNumber(billCode);
    }
}
