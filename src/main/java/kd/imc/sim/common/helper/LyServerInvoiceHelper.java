package kd.imc.sim.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.TaxDevice;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;

/**
 * 乐企服务器开票（开票过程的日志以此命名）；同步时按机器编号、开票种类、日期范围查询服务器开具的发票，
 * 返回与销项发票同名的字段
 */
public class LyServerInvoiceHelper {

    /**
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
