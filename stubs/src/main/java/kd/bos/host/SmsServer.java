/*
 * Replacement for a server that can't be had: the SMS gateway. It accepts an 11-digit mobile
 * number and refuses any other, answers with a message id and keeps every text it was sent (sent()).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SmsServer {

    private static final List<Map<String, Object>> SENT = new ArrayList<>();

    private SmsServer() {
    }

    /** Sends a text to a mobile number; the answer is the message id, or null when refused. */
    public static synchronized String send(String phone, String text) {
        Map<String, Object> sms = new LinkedHashMap<>();
        sms.put("phone", phone);
        sms.put("text", text);
        boolean accepted = phone != null && phone.matches("1\\d{10}");
        sms.put("accepted", accepted);
        SENT.add(sms);
        return accepted ? "sms-" + SENT.size() : null;
    }

    public static synchronized List<Map<String, Object>> sent() {
        return new ArrayList<>(SENT);
    }
}
