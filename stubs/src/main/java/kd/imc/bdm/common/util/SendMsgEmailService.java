/*
 * Replacement for the other module (kd.imc.bdm): delivers an invoice to the buyer by mail (its
 * files attached) and by SMS through the replacements of the mail server and the SMS gateway
 * (kd.bos.host.MailServer, SmsServer),
 * and notes each delivery in the invoice's push record (sim_vat_push_record: mails in entryentity,
 * texts in entryentity1); each text counts in the invoice's msgresendnum.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MailServer;
import kd.bos.host.SmsServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

public class SendMsgEmailService {

    /**
     * Sends to each mail address (";" between) and phone number (";" or "," between). The answer:
     * pushStatus "1" when all were delivered, else "0"; emailErrorMsg and phoneErrorMsg name the
     * addresses refused.
     */
    public static JSONObject sendMultiMsgJson(DynamicObject invoice, String phones, String emails) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sim_vat_push_record", "invoiceid",
                new QFilter("invoiceid", "=", invoice.getPkValue()).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("sim_vat_push_record");
            record.set("invoiceid", invoice.getPkValue());
        }
        String text = String.format("%s向您开具了发票，发票号码%s，价税合计%s元", invoice.getString("salername"),
                invoice.getString("invoiceno"), invoice.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
        List<String> files = new ArrayList<>();
        for (String file : new String[]{"pdffileurl", "fileurl", "xmlfileurl"}) {
            if (!invoice.getString(file).isEmpty()) {
                files.add(invoice.getString(file));
            }
        }
        List<String> badMails = new ArrayList<>();
        for (String mail : split(emails, ";")) {
            boolean sent = MailServer.send(mail, String.format("您收到一张电子发票[发票号码：%s]", invoice.getString("invoiceno")), text, files);
            note(record, "entryentity", mail, sent, badMails);
        }
        List<String> badPhones = new ArrayList<>();
        for (String phone : split(phones, "[;,]")) {
            note(record, "entryentity1", phone, SmsServer.send(phone, text) != null, badPhones);
            invoice.set("msgresendnum", invoice.getInt("msgresendnum") + 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        SaveServiceHelper.update(invoice);
        JSONObject answer = new JSONObject();
        answer.put("pushStatus", badMails.isEmpty() && badPhones.isEmpty() ? "1" : "0");
        answer.put("emailErrorMsg", badMails.isEmpty() ? "" : "邮件发送失败：" + String.join(";", badMails));
        answer.put("phoneErrorMsg", badPhones.isEmpty() ? "" : "短信发送失败：" + String.join(";", badPhones));
        return answer;
    }

    private static List<String> split(String addresses, String separator) {
        List<String> out = new ArrayList<>();
        for (String address : (addresses == null ? "" : addresses).split(separator)) {
            if (!address.trim().isEmpty()) {
                out.add(address.trim());
            }
        }
        return out;
    }

    private static void note(DynamicObject record, String entry, String address, boolean sent, List<String> refused) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        row.set("pushtime", new Date());
        row.set("pushaddress", address);
        row.set("pushstatus", sent ? "1" : "0");
        if (!sent) {
            refused.add(address);
        }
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
        JSONObject answer = sendMultiMsgJson(invoice, null, email == null || email.isEmpty() ? invoice.getString("buyeremail") : email);
        return response("1".equals(answer.getString("pushStatus")) ? null : answer.getString("emailErrorMsg"));
    }

    /** The platform's mail of a zip of invoices: its download address (and the zip attached when asked); the push records saved. */
    public static MsgResponse sendEmailZip(String email, String url, java.util.List<DynamicObject> invoices, boolean attach, DynamicObject[] pushRecords) {
        MsgResponse response = mail(email, "您申请的发票数据已送达", "您的" + invoices.size() + "张发票，下载地址：" + url,
                attach ? java.util.Collections.singletonList(url) : new ArrayList<>());
        savePushRecords(pushRecords, ErrorType.SUCCESS.getCode().equals(response.getErrorCode()), response.getErrorMsg());
        return response;
    }

    /** A mail from the user's mailbox (the setting) with the attachments (url to file name). */
    public static MsgResponse sendAttachementEmailBySelf(String to, String title, String content, java.util.Map<String, String> attachments, DynamicObject mailSetting) {
        return mail(to, title, content, new ArrayList<>(attachments.keySet()));
    }

    /** A mail from the user's mailbox (the setting). */
    public static MsgResponse sendEmailBySelf(String content, String to, DynamicObject mailSetting, String title) {
        return mail(to, title, content, new ArrayList<>());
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

    private static MsgResponse mail(String to, String title, String content, List<String> attachments) {
        return response(MailServer.send(to, title, content, attachments) ? null : "邮件发送失败：" + to);
    }

    private static MsgResponse response(String refused) {
        return new MsgResponse(refused == null ? ErrorType.SUCCESS.getCode() : "1", refused, null);
    }
}
