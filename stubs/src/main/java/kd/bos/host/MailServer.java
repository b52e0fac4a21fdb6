/*
 * Replacement for a server that can't be had: the mail server. It takes a mail (addresses, subject,
 * body) at the host of the setting mail.host (imc-config.properties), which must be this machine,
 * refuses an address without "@", and keeps what it was sent (sent()).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.imc.bdm.common.util.ImcConfigUtil;

public final class MailServer {

    private static final List<Map<String, String>> SENT = new ArrayList<>();

    private MailServer() {
    }

    /** Sends a mail; false when the host is not this machine or the address is no mail address. */
    public static synchronized boolean send(String to, String subject, String body) {
        String host = ImcConfigUtil.getValue("mail", "host");
        if (host == null || !host.matches("localhost|127\\.0\\.0\\.1") || to == null || !to.contains("@")) {
            return false;
        }
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("body", body);
        SENT.add(mail);
        return true;
    }

    /** The mails sent, oldest first. */
    public static synchronized List<Map<String, String>> sent() {
        return SENT;
    }

    /** Sends a mail with the addresses of its attached files; false as send's. */
    public static synchronized boolean send(String to, String subject, String body, List<String> attachments) {
        if (!send(to, subject, body)) {
            return false;
        }
        SENT.get(SENT.size() - 1).put("attachments", String.join(",", attachments));
        return true;
    }
}
