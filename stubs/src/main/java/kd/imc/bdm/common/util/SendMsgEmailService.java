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

    /** The mail setting (bdm_mail) of the invoice's seller (salertaxno), else the default one; null when none. */
    public static String matchMailSettingByInvoice(DynamicObject invoice) {
        for (DynamicObject mail : kd.bos.servicehelper.BusinessDataServiceHelper.load("bdm_mail", "*", null)) {
            if (invoice.getString("salertaxno").equals(mail.getString("salertaxno"))) {
                return mail.getString("id");
            }
        }
        DynamicObject fallback = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bdm_mail", "id",
                new kd.bos.orm.query.QFilter("isdefault", "=", true).toArray());
        return fallback == null ? null : fallback.getString("id");
    }

    /** A mail of the invoice to the address given, or to the buyer's when none is. */
    public static MsgResponse emailMultiDefaultOrBySelf(DynamicObject invoice, String email) {
        String to = email == null || email.isEmpty() ? invoice.getString("buyeremail") : email;
        return response(MessageServer.mail(to, "发票通知", invoiceText(invoice), null));
    }

    /** The platform's mail of a zip of invoices: its download address (and the zip attached when asked); the push records saved. */
    public static MsgResponse sendEmailZip(String email, String url, java.util.List<DynamicObject> invoices, boolean attach, DynamicObject[] pushRecords) {
        java.util.Map<String, String> attachments = attach ? java.util.Collections.singletonMap(url, "发票压缩包.zip") : null;
        MsgResponse response = response(MessageServer.mail(email, "【金蝶发票云】您申请的发票数据已送达",
                "您的" + invoices.size() + "张发票，下载地址：" + url, attachments));
        savePushRecords(pushRecords, ErrorType.SUCCESS.getCode().equals(response.getErrorCode()), response.getErrorMsg());
        return response;
    }

    /** A mail from the user's mailbox (the setting) with the attachments (url to file name). */
    public static MsgResponse sendAttachementEmailBySelf(String to, String title, String content, java.util.Map<String, String> attachments, DynamicObject mailSetting) {
        return response(MessageServer.mail(to, title, content, attachments));
    }

    /** A mail from the user's mailbox (the setting). */
    public static MsgResponse sendEmailBySelf(String content, String to, DynamicObject mailSetting, String title) {
        return response(MessageServer.mail(to, title, content, null));
    }

    /** Saves the push records, their last mail rows marked sent (1) or failed (2) with the reason. */
    public static void savePushRecords(DynamicObject[] pushRecords, boolean success, String message) {
        if (pushRecords == null) {
            return;
        }
        for (DynamicObject record : pushRecords) {
            kd.bos.dataentity.entity.DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
            if (!rows.isEmpty()) {
                rows.get(rows.size() - 1).set("epushstatus", success ? "1" : "2");
                rows.get(rows.size() - 1).set("efailreason", success ? "" : message);
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(pushRecords);
    }

    /** The invoice's file name: its code and number, and the extension. */
    public static String getFileName(DynamicObject invoice, String extension) {
        return invoice.getString("invoicecode") + invoice.getString("invoiceno") + extension;
    }

    private static MsgResponse response(String refused) {
        return new MsgResponse(refused == null ? ErrorType.SUCCESS.getCode() : "1", refused, null);
    }
}
