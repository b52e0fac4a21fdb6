/*
 * Replacement for a server that can't be had: the system that asked for a job and takes its
 * result back on a callback address. Addresses on this machine answer; the server keeps what it
 * was sent. A body that is a JSON object is taken (errorCode 0); anything else is refused.
 * Other addresses give no answer.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class CallbackServer {

    private static final List<String[]> RECEIVED = new ArrayList<>();

    private CallbackServer() {
    }

    public static synchronized String post(String url, String body) {
        if (url == null || !url.matches("https?://(localhost|127\\.0\\.0\\.1)([:/].*)?")) {
            return null;
        }
        RECEIVED.add(new String[]{url, body});
        JSONObject answer = new JSONObject();
        boolean object;
        try {
            object = JSON.parse(body) instanceof JSONObject;
        } catch (RuntimeException e) {
            object = false;
        }
        answer.put("errorCode", object ? "0" : "1");
        answer.put("message", object ? "ok" : "请求内容不是JSON对象");
        return answer.toJSONString();
    }

    /** What was posted, as address and body, in order. */
    public static synchronized List<String[]> received() {
        return new ArrayList<>(RECEIVED);
    }

    public static synchronized void reset() {
        RECEIVED.clear();
    }
}
