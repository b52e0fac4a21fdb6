package kd.imc.sim.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.TaxDevice;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.lqpt.service.TaxPlatform;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;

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

    /**
     * 同步发票：按机器编号、开票种类、日期范围查询服务器开具的发票，返回与销项发票同名的字段
     *
     * @param invoiceJson jqbh 机器编号, invoicetype 开票种类, startDate、endDate 日期范围
     */
    public static MsgResponse getInvoice(JSONObject invoiceJson) {
        List<JSONObject> found = TaxDevice.invoices(invoiceJson.getString("jqbh"), invoiceJson.getString("invoicetype"),
                invoiceJson.getDate("startDate"), invoiceJson.getDate("endDate"));
        if (found == null) {
            return new MsgResponse("1001", "服务器" + invoiceJson.getString("jqbh") + "不存在", null);
        }
        JSONArray invoices = new JSONArray();
        for (JSONObject fpObj : found) {
            DynamicObject invoice = InvoiceSyncControl.transObj(fpObj);
            invoices.add(Json.toJson(invoice));
        }
        return new MsgResponse(ErrorType.SUCCESS.getCode(), null, invoices.toJSONString());
    }
}
