package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.lqpt.service.TaxPlatform;

/**
 * 乐企服务器（设备类型 9）的服务
 */
public class LyServerInvoiceHelper {

    /**
     * 红字信息表下载：条件同托管模式；成功时数据为红字信息表（字段同 sim_red_info）的数组
     */
    public static MsgResponse redInfoDownload(JSONObject request) {
        JSONObject answer = TaxPlatform.redInfos(request.getString("salertaxno"), request.getString("applytime_start"),
                request.getString("applytime_end"), request.getString("buyertaxno"), request.getString("infocode"), request.getString("invoicetype"));
        Object data = answer.get("data");
        return new MsgResponse(answer.getString("errcode"), answer.getString("description"), data == null ? null : JSONObject.toJSONString(data));
    }
}
