/*
 * Replacement for the other module (kd.imc.bdm): posts JSON to an address. The systems that
 * callbacks go to can't be had: an address on this machine reaches their replacement
 * (kd.bos.host.CallbackServer); any other address can't be reached. Uploads (uploadZipFile) go to
 * the file store's replacement.
 */
package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.CallbackServer;
import kd.bos.host.FileServer;

public class HttpUtil {

    public static String doPostJson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) {
        String answer = CallbackServer.post(url, json);
        if (answer == null) {
            throw new IllegalStateException("Connection refused: " + url);
        }
        return answer;
    }

    /**
     * An upload to the invoice cloud (its replacement: the file store, kd.bos.host.FileServer) keeps
     * the file under upload/NAME and answers {data: {originalUrl}}; a url without the access token is
     * refused.
     */
    public static JSONObject uploadZipFile(String url, String proxy, InputStream in, String fileName, Map<String, String> headers,
                                           String clientId, boolean encrypt) throws IOException {
        JSONObject answer = new JSONObject();
        if (url == null || !url.contains("access_token=") || url.contains("access_token=&")) {
            answer.put("errcode", "401");
            answer.put("description", "无效的access_token");
            return answer;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        JSONObject data = new JSONObject();
        data.put("originalUrl", FileServer.put("upload/" + fileName, bytes.toByteArray()));
        answer.put("errcode", "0000");
        answer.put("data", data);
        return answer;
    }
}
