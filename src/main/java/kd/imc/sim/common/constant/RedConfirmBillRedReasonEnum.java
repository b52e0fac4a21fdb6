/*
 * Maps red-reason codes and names between the confirmation and application forms. The last three
 * constants repeat the code, bill code and name of earlier ones, so the lookups give the same
 * answer whichever one matches.
 */
package kd.imc.sim.common.constant;

/**
 * 红冲原因：红字确认单上的编码、开票申请单上的编码与名称
 */
public enum RedConfirmBillRedReasonEnum {

    WRONG_INVOICE("01", "1", "开票有误"),
    SALES_RETURN("02", "2", "销货退回"),
    SERVICE_STOP("03", "3", "服务中止"),
    SALES_ALLOWANCE("04", "4", "销售折让"),
    // 红字确认单上的名称
    INVOICE_ERR("01", "1", "开票有误"),
    SERVICE_CUT("03", "3", "服务中止"),
    SALES_DISCOUNTS("04", "4", "销售折让");

    private final String code;
    private final String billCode;
    private final String name;

    RedConfirmBillRedReasonEnum(String code, String billCode, String name) {
        this.code = code;
        this.billCode = billCode;
        this.name = name;
    }

    /** 红字确认单的红冲原因转开票申请单的编码 */
    public static String getBillCodeByCode(String code) {
        // The first match in declaration order wins. "01" gives "1" from WRONG_INVOICE, the same
        // value INVOICE_ERR holds. An unknown or null code returns null.
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.code.equals(code)) {
                return reason.billCode;
            }
        }
        return null;
    }

    /** 导入的红冲原因名称转开票申请单的编码 */
    public static String getBillCodeByStr(String name) {
        // Matching is an exact string comparison. A null or unlisted name returns null rather than
        // throwing.
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.name.equals(name)) {
                return reason.billCode;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }
}
