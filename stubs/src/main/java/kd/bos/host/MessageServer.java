/*
 * Replacement for the SMS server (a server that can't be had), also the way to the mail server's
 * replacement (MailServer, which sends the mails): keeps every message it is
 * sent as a record of the store's table messageserver_sent (kind, to, title, content), so that a run
 * prints it and a test reads it, and refuses an address that is no address: a
 * mail address without '@', a phone number that is not 11 digits.
 */
package kd.bos.host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public final class MessageServer {

    public static final String SENT = "messageserver_sent";

    private MessageServer() {
    }

    /** Sends a mail; null when sent, else the refusal. */
    public static synchronized String mail(String to, String title, String content, Map<String, String> attachments) {
        if (to == null || !to.trim().matches("[^@\\s]+@[^@\\s]+") || !MailServer.send(to.trim(), title, content)) {
            return "邮箱地址有误：" + to;
        }
        keep("mail", to, title, content, attachments == null ? null : JSON.toJSONString(attachments));
        return null;
    }

    /** Sends an SMS; null when sent, else the refusal. */
    public static synchronized String sms(String phone, String content) {
        if (phone == null || !phone.trim().matches("\\d{11}")) {
            return "手机号码有误：" + phone;
        }
        keep("sms", phone, null, content, null);
        return null;
    }

    private static void keep(String kind, String to, String title, String content, String attachments) {
        DynamicObject message = Store.newObject(SENT);
        message.set("kind", kind);
        message.set("to", to.trim());
        message.set("title", title);
        message.set("content", content);
        message.set("attachments", attachments);
        Store.save(new DynamicObject[]{message});
    }

    public static List<DynamicObject> sent() {
        return Store.find(SENT, null);
    }
}
