/*
 * Replacement for the other module (kd.imc.bdm): the return of an invoice to the WeChat card
 * service (a remote system that can't be had). Each invoice sent is kept (sent()).
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CallbackMcloudUtil {

    private static final List<Map<String, Object>> SENT = new ArrayList<>();

    /** Sends the invoice's state (its wxid, order number, issue status and result). */
    public static synchronized void dealInvoice2Mcloud(DynamicObject invoice) {
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("wxid", invoice.getString("wxid"));
        sent.put("orderno", invoice.getString("orderno"));
        sent.put("issuestatus", invoice.getString("issuestatus"));
        sent.put("result", invoice.getString("result"));
        SENT.add(sent);
    }

    public static synchronized List<Map<String, Object>> sent() {
        return new ArrayList<>(SENT);
    }
}
