package kd.imc.sim.common.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 红字确认单的确认状态（confirmstatus），税局的编码
 */
public enum RedConfirmStatusEnum {
    NO_CONFIRM("01"),
    BUYER_CONFIRM("02"),
    SELLER_CONFIRM("03"),
    ALL_CONFIRM("04"),
    SALES_DISCOUNTS("05"),
    SELLER_CANCEL("06"),
    TIME_CANCEL("07"),
    CREATOR_REVOKE("08"),
    CONFIRM_REVOKE("09"),
    EXCEPTION_CONFIRM("10");

    /** 有效的确认状态：无需确认、待对方确认、双方已确认 */
    public static final Set<String> validConfirmStatus = new HashSet<>(Arrays.asList("01", "02", "03", "04"));

    private final String billCode;

    RedConfirmStatusEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }
}
