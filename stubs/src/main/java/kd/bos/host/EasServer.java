/*
 * Replacement for a server that can't be had: the EAS business system that bills come from. It
 * answers a request posted to an address on this machine and keeps what it was sent. Method
 * closeEASBills closes the bills of the numbers given, refusing the batch when one is already closed.
 * Other addresses give no answer.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class EasServer {

    private static final List<String> REQUESTS = new ArrayList<>();
    private static final Set<String> CLOSED = new LinkedHashSet<>();

    private EasServer() {
    }

    public static synchronized String post(String url, String body) {
        if (url == null || !url.matches("https?://(localhost|127\\.0\\.0\\.1)([:/].*)?")) {
            return null;
        }
        REQUESTS.add(body);
        JSONObject request = JSON.parseObject(body);
        JSONObject answer = new JSONObject();
        JSONObject result = new JSONObject();
        if ("closeEASBills".equals(request.getString("method"))) {
            List<String> billNos = JSON.parseArray(request.getString("data"), String.class);
            List<String> closed = billNos.stream().filter(CLOSED::contains).collect(Collectors.toList());
            answer.put("errCode", "0000");
            result.put("errorCode", closed.isEmpty() ? "0000" : "1001");
            result.put("message", closed.isEmpty() ? "关闭成功" : "单据" + String.join(",", closed) + "在EAS中已关闭");
            if (closed.isEmpty()) {
                CLOSED.addAll(billNos);
            }
        } else {
            answer.put("errCode", "0404");
            answer.put("description", "EAS不支持的方法" + request.getString("method"));
        }
        answer.put("result", result.toJSONString());
        return answer.toJSONString();
    }

    /** The request bodies received, in order. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    /** The numbers of the bills that EAS has closed. */
    public static synchronized Set<String> closed() {
        return new LinkedHashSet<>(CLOSED);
    }

    public static synchronized void reset() {
        REQUESTS.clear();
        CLOSED.clear();
    }
}
