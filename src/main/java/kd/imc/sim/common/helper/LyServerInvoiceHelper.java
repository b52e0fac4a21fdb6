/*
 * Adapts two server-side calls to MsgResponse. redInfoDownload delegates to HostModeInvoiceHelper
 * and re-serialises its data as a JSON string. getInvoice queries BwServerInvoiceHelper, runs each
 * returned invoice JSON through InvoiceSyncControl.transObj into an entity, and flattens it to a
 * map. It then returns the list as a JSON array with formatted dates.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;

/**
 * 乐企服务器（设备类型 9）的服务
 */
public class LyServerInvoiceHelper {

    /**
     * 红字信息表下载：条件同托管模式；成功时数据为红字信息表（字段同 sim_red_info）的数组
     */
    public static MsgResponse redInfoDownload(JSONObject request) {
        JSONObject answer = HostModeInvoiceHelper.downloadRedInfos(request);
        Object data = answer.get("data");
        // Absent data stays null rather than becoming the text "null".
        return new MsgResponse(answer.getString("errcode"), answer.getString("description"), data == null ? null : JSONObject.toJSONString(data));
    }

    /**
     * 同步发票：按机器编号、开票种类、日期范围查询服务器开具的发票，返回与销项发票同名的字段
     *
     * @param invoiceJson jqbh 机器编号, invoicetype 开票种类, startDate、endDate 日期范围
     */
    public static MsgResponse getInvoice(JSONObject invoiceJson) {
        JSONObject answer = BwServerInvoiceHelper.queryInvoices(invoiceJson.getString("jqbh"), invoiceJson.getString("terminalno"),
                invoiceJson.getString("invoicetype"), invoiceJson.getDate("startDate"), invoiceJson.getDate("endDate"));
        // On any non-success code the error code and description are passed through and sjd is
        // never read.
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return new MsgResponse(answer.getString("errcode"), answer.getString("description"), null);
        }
        JSONArray invoices = new JSONArray();
        // Invoices are read from sjd.fpjh, and each element is cast to JSONObject.
        for (Object fpObj : answer.getJSONObject("sjd").getJSONArray("fpjh")) {
            DynamicObject invoice = InvoiceSyncControl.transObj((JSONObject) fpObj);
            invoices.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
        }
        // Dates in the maps are written as "yyyy-MM-dd HH:mm:ss". On success the description is
        // null.
        return new MsgResponse(ErrorType.SUCCESS.getCode(), null, JSON.toJSONStringWithDateFormat(invoices, "yyyy-MM-dd HH:mm:ss"));
    }
}
