/*
 * Replacement for the other module (kd.imc.bdm): sends an invoice's mail and SMS through the mail
 * and SMS servers' replacement (kd.bos.host.MessageServer).
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MessageServer;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

public class SendMsgEmailService {

    /** The text that tells the buyer of the invoice. */
    public static String invoiceText(DynamicObject invoice) {
        return String.format("%s为您开具了发票，发票号码%s，价税合计%s元", invoice.getString("salername"),
                invoice.getString("invoiceno"), invoice.getBigDecimal("totalamount").toPlainString());
    }

    /** Sends the invoice by SMS to the phone and, when one is given, by mail to the address. */
    public static MsgResponse sendMultiMsgJson(DynamicObject invoice, String phone, String email) {
        String refused = phone == null || phone.isEmpty() ? null : MessageServer.sms(phone, invoiceText(invoice));
        if (refused == null && email != null && !email.isEmpty()) {
            refused = MessageServer.mail(email, "发票通知", invoiceText(invoice), null);
        }
        return new MsgResponse(refused == null ? ErrorType.SUCCESS.getCode() : "1", refused, null);
    }
}
