/*
 * Replacement for the other module (kd.imc.bdm): checks of buyer data on invoices.
 */
package kd.imc.bdm.common.helper;

import kd.bos.exception.KDBizException;

public class InvoiceValidHelper {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /** A resident identity card (201) number has 18 characters whose last is the check digit of the others. */
    public static void validateCardNoInfo(String cardType, String cardNo) {
        if (!"201".equals(cardType)) {
            return;
        }
        boolean valid = cardNo != null && cardNo.matches("\\d{17}[0-9X]");
        if (valid) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (cardNo.charAt(i) - '0') * WEIGHTS[i];
            }
            valid = "10X98765432".charAt(sum % 11) == cardNo.charAt(17);
        }
        if (!valid) {
            throw new KDBizException(String.format("证件号码%s不是有效的居民身份证号码", cardNo));
        }
    }

    /** Phone numbers separated by ";" or ",": each a mainland mobile number (11 digits from 13 to 19); none is fine. */
    public static void checkMultiMobile(String phones) {
        if (phones == null || phones.trim().isEmpty()) {
            return;
        }
        for (String phone : phones.split("[;,]")) {
            if (!phone.trim().matches("1[3-9]\\d{9}")) {
                throw new kd.imc.bdm.common.message.exception.MsgException(String.format("手机号码%s格式不正确", phone.trim()));
            }
        }
    }

    /** Mail addresses separated by commas or semicolons: each a valid address, at most 5 of them; empty passes. */
    public static void checkMultiEmail(String emails) {
        if (emails == null || emails.trim().isEmpty()) {
            return;
        }
        String[] addresses = emails.split("[,;，；]");
        if (addresses.length > 5) {
            throw new kd.imc.bdm.common.message.exception.MsgException("购买方邮箱最多5个");
        }
        for (String address : addresses) {
            if (!address.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
                throw new kd.imc.bdm.common.message.exception.MsgException(String.format("购买方邮箱%s格式不正确", address.trim()));
            }
        }
    }
}
