/*
 * Replacement for the other module (kd.imc.bdm): the requests to an EAS system and its answers.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONObject;

public class EasBusinessHelper {

    /** The request body: the method to call and its data. */
    public static String getEasRequestData(String data, String method) {
        JSONObject request = new JSONObject();
        request.put("method", method);
        request.put("data", data);
        return request.toJSONString();
    }

    /** Lifts the business answer, held as text under "result", into the response: errorCode, message. */
    public static void handleEasResponse(JSONObject response) {
        JSONObject result = JSONObject.parseObject(response.getString("result"));
        if (result != null) {
            response.put("errorCode", result.getString("errorCode"));
            response.put("message", result.getString("message"));
        }
    }
}
