/*
 * Replacement for the other module (kd.imc.bdm): the address of a tax device's component (the
 * setting component.url on this machine, and the device number), and the component's answers.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class ComponentServiceHelper {

    public static String getComponentRequestUrl(String equipmentNo) {
        return ImcConfigUtil.getValue("component", "url") + "/" + equipmentNo;
    }

    /**
     * Posts a request to the device's component (a device that can't be had): taxdisk information
     * (czlx 1) answers the next blank vehicle invoice's code and number of the device (as issuing would
     * give them); a device that is not in bdm_tax_equipment is offline.
     */
    public static <T> kd.imc.bdm.common.dto.ComponentResponse<T> doPost(String url, String request, Class<T> type) {
        String equipmentNo = url.substring(url.lastIndexOf('/') + 1);
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("bdm_tax_equipment", new kd.bos.orm.query.QFilter("equipmentno", "=", equipmentNo).toArray())) {
            return new kd.imc.bdm.common.dto.ComponentResponse<>("5002", String.format("设备%s不在线", equipmentNo), null);
        }
        com.alibaba.fastjson.JSONObject next = new com.alibaba.fastjson.JSONObject();
        next.put("jqbh", equipmentNo);
        next.put("invoicetype", "005");
        com.alibaba.fastjson.JSONObject number = IssueServiceHelper.next(next);
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("jdcfpdm", number.getString("invoicecode"));
        data.put("jdcfphm", number.getString("invoiceno"));
        return new kd.imc.bdm.common.dto.ComponentResponse<>("0000", "成功", data.toJavaObject(type));
    }
}
