/*
 * Replacement for the other module (kd.imc.bdm): the address of a tax device's component (the
 * setting component.url on this machine, and the device number); requests to it are answered by
 * the devices' replacement (kd.bos.host.TaxDevice).
 */
package kd.imc.bdm.common.helper;

import kd.bos.host.TaxDevice;
import com.alibaba.fastjson.JSONObject;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class ComponentServiceHelper {

    public static String getComponentRequestUrl(String equipmentNo) {
        return ImcConfigUtil.getValue("component", "url") + "/" + equipmentNo;
    }

    /** Posts a request to the device's component; the answer's data (sjd) as the type. */
    public static <T> kd.imc.bdm.common.dto.ComponentResponse<T> doPost(String url, String request, Class<T> type) {
        JSONObject answer = doPost(url, request);
        return new kd.imc.bdm.common.dto.ComponentResponse<>(answer.getString("errcode"), answer.getString("description"),
                answer.getObject("sjd", type));
    }

    public static JSONObject doPost(String url, String body) {
        return TaxDevice.post(url, JSONObject.parseObject(body));
    }
}
