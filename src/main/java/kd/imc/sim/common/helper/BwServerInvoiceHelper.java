package kd.imc.sim.common.helper;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.TaxDevice;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 百望服务器：按机器编号、销方税号、发票种类查询某天开具的发票（税控设备的字段）
 */
public class BwServerInvoiceHelper {

    /**
     * @param invoiceJson jqbh 机器编号, salertaxno 销方税号, invoicetype 开票种类, issuetime 开票日期
     */
    public static MsgResponse getInvoice(JSONObject invoiceJson) {
        Date day = invoiceJson.getDate("issuetime");
        List<JSONObject> found = TaxDevice.invoices(invoiceJson.getString("jqbh"), invoiceJson.getString("invoicetype"), day, day);
        if (found == null) {
            return new MsgResponse("1001", "服务器" + invoiceJson.getString("jqbh") + "不存在", null);
        }
        found.removeIf(o -> !o.getString("xfsh").equals(invoiceJson.getString("salertaxno")));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), null, new JSONArray(new java.util.ArrayList<>(found)).toJSONString());
    }
}
