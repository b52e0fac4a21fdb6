/*
 * Validation helpers for invoice items. The vehicle-row checks throw KDBizException with a
 * one-based row number. The period checks work on two yyyy-MM months separated by a space and
 * throw MsgException with the caller's message. checkFormat relies on isValidDateFormat for each
 * half; checkComparedDate only compares the halves.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 发票明细校验
 */
public class InvoiceCheckService {

    /** 超长提示：字段名、最大字节数（GBK，一个汉字2个字节） */
    public static final String GBK_LEN_ERR_MSG_TEMPLATE = "%1$s长度不能超过%2$s个字节（一个汉字2个字节）";

    /**
     * 机动车发票明细（折扣行除外）：数量须为正整数，单价须大于0，单位须为“辆”
     *
     * @param i 行号，从0开始
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String rowType, int i, String num, String price, String unit) {
        // Only paper vehicle invoices are checked, and discount rows (rowType 1) are skipped.
        if (!InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType) || "1".equals(rowType)) {
            return;
        }
        // A blank quantity is treated as zero and so fails. A non-numeric quantity throws
        // NumberFormatException from BigDecimal instead of the business message.
        BigDecimal number = StringUtils.isBlank(num) ? BigDecimal.ZERO : new BigDecimal(num);
        // stripTrailingZeros lets 2.00 pass as 2, while 2.5 has scale 1 and fails.
        if (number.signum() <= 0 || number.stripTrailingZeros().scale() > 0) {
            // Messages show i + 1, so index 0 is reported as row 1.
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行机动车明细的数量须为正整数", "InvoiceCheckService_0", "imc-sim-common"), i + 1));
        }
        if (StringUtils.isBlank(price) || new BigDecimal(price).signum() <= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行机动车明细的单价须大于0", "InvoiceCheckService_1", "imc-sim-common"), i + 1));
        }
        if (!"辆".equals(unit)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行机动车明细的单位须为“辆”", "InvoiceCheckService_2", "imc-sim-common"), i + 1));
        }
    }

    /** 不动产的面积单位 */
    public static final Set<String> areaUnitSet = new HashSet<>(Arrays.asList("平方米", "亩", "㎡", "平方千米", "公顷", "h㎡", "k㎡"));

    /** 年月：yyyy-MM */
    public static boolean isValidDateFormat(String date) {
        // The month must be 01 to 12 with a leading zero; 2024-1 and 2024-13 both fail.
        return date != null && date.matches("\\d{4}-(0[1-9]|1[0-2])");
    }

    /** 所属期“yyyy-MM yyyy-MM”，格式不对时抛出给定信息 */
    public static void checkFormat(String period, String message) {
        // Exactly one space must separate the two months, because extra spaces produce more parts
        // and fail the length check.
        String[] parts = period.split(" ");
        if (parts.length != 2 || !isValidDateFormat(parts[0]) || !isValidDateFormat(parts[1])) {
            throw new MsgException(message);
        }
    }

    /** 所属期止不能早于所属期起，否则抛出给定信息 */
    public static void checkComparedDate(String period, String message) {
        String[] parts = period.split(" ");
        // Plain string comparison works because both parts have the fixed-width yyyy-MM form. For
        // example, a period of 2024-03 then 2024-01 throws. A period that does not split into
        // exactly two parts is not reported here.
        if (parts.length == 2 && parts[1].compareTo(parts[0]) < 0) {
            throw new MsgException(message);
        }
    }
}
