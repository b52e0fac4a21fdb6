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
}
