/*
 * Replacement for the other module (kd.imc.bdm): callbacks to the business system that sent a
 * bill (a remote system that can't be had). Each callback is kept (sent()) for a run or a test.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CallbackHelperUtil {

    private static final List<Map<String, Object>> SENT = new ArrayList<>();

    /** Tells the business system that the invoice of the order failed, with the message. */
    public static synchronized void sendErrorCallbackMessage(String message, DynamicObject invoice, String interfaceCode) {
        Map<String, Object> callback = new LinkedHashMap<>();
        callback.put("interface", interfaceCode);
        callback.put("orderno", invoice.getString("orderno"));
        callback.put("message", message);
        SENT.add(callback);
    }

    public static synchronized List<Map<String, Object>> sent() {
        return new ArrayList<>(SENT);
    }
}
