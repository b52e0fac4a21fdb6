/*
 * Replacement for the other module (kd.imc.bdm): posts JSON to an address. The systems that
 * callbacks go to can't be had: an address on this machine reaches their replacement
 * (kd.bos.host.CallbackServer); any other address can't be reached.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.host.CallbackServer;

public class HttpUtil {

    public static String doPostJson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) {
        String answer = CallbackServer.post(url, json);
        if (answer == null) {
            throw new IllegalStateException("Connection refused: " + url);
        }
        return answer;
    }
}
