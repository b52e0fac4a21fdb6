/*
 * Replacement for the other module (kd.imc.bdm): requests to the tax device component, at the
 * address of the setting taxdevice.url (this machine) followed by the device number; they are
 * answered by the devices' replacement (kd.bos.host.TaxDevice).
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.TaxDevice;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class ComponentServiceHelper {

    public static String getComponentRequestUrl(String equipmentNo) {
        return ImcConfigUtil.getValue("taxdevice", "url") + "/" + equipmentNo;
    }

    public static JSONObject doPost(String url, String body) {
        return TaxDevice.post(url, JSONObject.parseObject(body));
    }
}
