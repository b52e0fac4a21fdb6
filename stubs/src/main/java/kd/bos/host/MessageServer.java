/*
 * Replacement for servers that can't be had: the mail server and the SMS gateway. Each accepts a
 * well-formed address (a mail address, an 11-digit mobile number) and refuses any other, answers
 * with a message id and keeps every message it was sent (mails(), texts()).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessageServer {

    private static final List<Map<String, Object>> MAILS = new ArrayList<>();
    private static final List<Map<String, Object>> TEXTS = new ArrayList<>();

    private MessageServer() {
    }

    /** Sends a mail; the answer is the message id, or null when the address is refused. */
    public static synchronized String mail(String to, String subject, String body, List<String> attachments) {
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("body", body);
        mail.put("attachments", attachments);
        return keep(MAILS, mail, to != null && to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "mail");
    }

    /** Sends a text to a mobile number; the answer is the message id, or null when refused. */
    public static synchronized String sms(String phone, String text) {
        Map<String, Object> sms = new LinkedHashMap<>();
        sms.put("phone", phone);
        sms.put("text", text);
        return keep(TEXTS, sms, phone != null && phone.matches("1\\d{10}"), "sms");
    }

    private static String keep(List<Map<String, Object>> sent, Map<String, Object> message, boolean accepted, String kind) {
        message.put("accepted", accepted);
        sent.add(message);
        return accepted ? kind + "-" + sent.size() : null;
    }

    public static synchronized List<Map<String, Object>> mails() {
        return new ArrayList<>(MAILS);
    }

    public static synchronized List<Map<String, Object>> texts() {
        return new ArrayList<>(TEXTS);
    }

    public static synchronized void reset() {
        MAILS.clear();
        TEXTS.clear();
    }
}
