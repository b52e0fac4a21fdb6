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

    public static JSONObject doPost(String url, String body) {
        return TaxDevice.post(url, JSONObject.parseObject(body));
    }
}
