/*
 * Replacement for the tax service platform (a server that can't be had). Issuing gives the next
 * invoice number for the seller's tax number and answers with the request's lines and amounts; a
 * query answers with what was issued for an order number. Every request is kept (sent()) so that a
 * run or a test can read it. A seller tax number listed in the setting taxplatform.offline
 * (comma-separated) is answered as an offline device.
 */
package kd.imc.bdm.lqpt.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.ImcConfigUtil;

public final class TaxPlatform {

    private static final List<JSONObject> SENT = new ArrayList<>();
    private static final Map<String, Integer> LAST_NUMBER = new HashMap<>();
    private static final Map<String, JSONObject> ISSUED = new LinkedHashMap<>();

    private TaxPlatform() {
    }

    /**
     * Issues the invoice of the request (salertaxno, invoicetype, orderno, amounts, items). The
     * answer: errcode "0000" and data (the request with invoicecode, invoiceno, issuetime), or an
     * error code and description. An order number issued before gets the same invoice again.
     */
    public static synchronized JSONObject issue(JSONObject request) {
        SENT.add(request);
        String taxNo = request.getString("salertaxno");
        if (taxNo == null || taxNo.isEmpty()) {
            return answer("1001", "销方税号不能为空", null);
        }
        String offline = ImcConfigUtil.getValue("taxplatform", "offline");
        if (offline != null && ("," + offline + ",").contains("," + taxNo + ",")) {
            return answer("2001", "税控设备离线", null);
        }
        JSONObject issued = ISSUED.get(request.getString("orderno"));
        if (issued == null) {
            issued = (JSONObject) request.clone();
            issued.putAll(next(taxNo, request.getString("invoicetype")));
            LAST_NUMBER.merge(taxNo, 1, Integer::sum);
            issued.put("issuetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            ISSUED.put(request.getString("orderno"), issued);
        }
        return answer("0000", "开票成功", issued);
    }

    /** The code and number that the seller's next invoice of the type will get (none is taken). */
    public static synchronized JSONObject next(String taxNo, String invoiceType) {
        int number = LAST_NUMBER.getOrDefault(taxNo, 0) + 1;
        String type = invoiceType == null ? "" : invoiceType;
        JSONObject next = new JSONObject(true);
        next.put("invoicecode", type.endsWith("xdp") ? "" : new SimpleDateFormat("yy").format(new Date())
                + String.format("%3.3s", type + "000") + String.format("%07d", Math.abs(taxNo.hashCode()) % 10_000_000));
        next.put("invoiceno", type.endsWith("xdp") ? new SimpleDateFormat("yy").format(new Date()) + String.format("%018d", number)
                : String.format("%08d", number));
        return next;
    }

    /** What was issued for the order number: errcode "0000" and the invoice, or "3001" when none. */
    public static synchronized JSONObject query(String orderNo) {
        JSONObject issued = ISSUED.get(orderNo);
        return issued == null ? answer("3001", "未查询到发票", null) : answer("0000", "查询成功", issued);
    }

    private static JSONObject answer(String code, String description, JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    /** The requests sent since the last clear. */
    public static synchronized List<JSONObject> sent() {
        return new ArrayList<>(SENT);
    }

    /** Forgets what was sent and issued (a new platform). */
    public static synchronized void clear() {
        SENT.clear();
        LAST_NUMBER.clear();
        ISSUED.clear();
    }
}
