/*
 * Replacement for the other module (kd.imc.bdm): HTTP uploads; an upload to the invoice cloud
 * (its replacement: the file store, kd.bos.host.FileServer) keeps the file under upload/NAME and
 * answers {data: {originalUrl}}. A url without the access token is refused.
 */
package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FileServer;

public class HttpUtil {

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
