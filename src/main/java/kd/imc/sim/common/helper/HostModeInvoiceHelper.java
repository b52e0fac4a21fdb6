/*
 * Downloads red-letter information forms through a device's component service. downloadRedInfos
 * wraps the request under sjd with the download operation type and posts it to the URL for the
 * request's jqbh. redInfoDownload turns an error reply into a MsgResponse with the device's code
 * and description. On success it packs the returned data array into Resp93007 and serializes it as
 * the response data.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.model.redinfo.Resp93007;

/**
 * 区块链、托管模式设备的服务
 */
public class HostModeInvoiceHelper {

    /**
     * 红字信息表下载：销方税号、申请日期起止（yyyyMMdd）、购方税号、信息表编号、发票种类；成功时数据为 Resp93007
     */
    public static MsgResponse redInfoDownload(JSONObject request) {
        JSONObject answer = downloadRedInfos(request);
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return new MsgResponse(answer.getString("errcode"), answer.getString("description"), null);
        }
        JSONArray data = answer.getJSONArray("data");
        Resp93007 resp = new Resp93007();
        // zjls is set to the number of forms received in this reply.
        resp.setZjls(data.size());
        data.forEach(info -> resp.getHzxxb().add((JSONObject) info));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), answer.getString("description"), JSONObject.toJSONString(resp));
    }

    /**
     * 经设备（jqbh）组件下载红字信息表：{errcode, description, data 红字信息表数组}
     */
    static JSONObject downloadRedInfos(JSONObject request) {
        JSONObject deviceRequest = new JSONObject();
        deviceRequest.put("czlx", ComponentInterfaceTypeEnum.DOWNLOADREDINFO.getCzlx());
        // The caller's object is sent unchanged, including jqbh, which also selects the device
        // URL.
        deviceRequest.put("sjd", request);
        return ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(request.getString("jqbh")), deviceRequest.toJSONString());
    }
}
