package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.lqpt.service.TaxPlatform;
import kd.imc.sim.common.model.redinfo.Resp93007;

/**
 * 区块链、托管模式设备的服务
 */
public class HostModeInvoiceHelper {

    /**
     * 红字信息表下载：销方税号、申请日期起止（yyyyMMdd）、购方税号、信息表编号、发票种类；成功时数据为 Resp93007
     */
    public static MsgResponse redInfoDownload(JSONObject request) {
        JSONObject answer = TaxPlatform.redInfos(request.getString("salertaxno"), request.getString("applytime_start"),
                request.getString("applytime_end"), request.getString("buyertaxno"), request.getString("infocode"), request.getString("invoicetype"));
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return new MsgResponse(answer.getString("errcode"), answer.getString("description"), null);
        }
        JSONArray data = answer.getJSONArray("data");
        Resp93007 resp = new Resp93007();
        resp.setZjls(data.size());
        data.forEach(info -> resp.getHzxxb().add((JSONObject) info));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), answer.getString("description"), JSONObject.toJSONString(resp));
    }
}
