package kd.imc.sim.common.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 开票数据的格式校验
 */
public class InvoiceCheckService {

    /** 不动产的面积单位 */
    public static final Set<String> areaUnitSet = new HashSet<>(Arrays.asList("平方米", "亩", "㎡", "平方千米", "公顷", "h㎡", "k㎡"));

    /** 年月：yyyy-MM */
    public static boolean isValidDateFormat(String date) {
        return date != null && date.matches("\\d{4}-(0[1-9]|1[0-2])");
    }

    /** 所属期“yyyy-MM yyyy-MM”，格式不对时抛出给定信息 */
    public static void checkFormat(String period, String message) {
        String[] parts = period.split(" ");
        if (parts.length != 2 || !isValidDateFormat(parts[0]) || !isValidDateFormat(parts[1])) {
            throw new MsgException(message);
        }
    }

    /** 所属期止不能早于所属期起，否则抛出给定信息 */
    public static void checkComparedDate(String period, String message) {
        String[] parts = period.split(" ");
        if (parts.length == 2 && parts[1].compareTo(parts[0]) < 0) {
            throw new MsgException(message);
        }
    }
}
