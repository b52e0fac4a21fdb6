/*
 * Queries invoices that a tax device issued, through the device's component service, and filters
 * them by seller. getInvoice asks queryInvoices for a single day, using the same date as start and
 * end. An error reply becomes a MsgResponse carrying the device's code and description. Otherwise
 * only invoices whose xfsh equals the requested seller tax number are kept. queryInvoices pages
 * through the device's results and gathers them from every page.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 百望服务器：按机器编号、销方税号、发票种类查询某天开具的发票（税控设备的字段）
 */
public class BwServerInvoiceHelper {

    /**
     * @param invoiceJson jqbh 机器编号, salertaxno 销方税号, invoicetype 开票种类, issuetime 开票日期
     */
    public static MsgResponse getInvoice(JSONObject invoiceJson) {
        Date day = invoiceJson.getDate("issuetime");
        // The device is addressed by jqbh, and the terminal number is read from terminalno.
        JSONObject answer = queryInvoices(invoiceJson.getString("jqbh"), invoiceJson.getString("terminalno"), invoiceJson.getString("invoicetype"), day, day);
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return new MsgResponse(answer.getString("errcode"), answer.getString("description"), null);
        }
        JSONArray found = answer.getJSONObject("sjd").getJSONArray("fpjh");
        // Filtering happens after all pages are gathered, so paging ends on the device's total for
        // the day, not on this seller's count.
        found.removeIf(o -> !((JSONObject) o).getString("xfsh").equals(invoiceJson.getString("salertaxno")));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), null, found.toJSONString());
    }

    /**
     * 经设备组件逐页（每页10张）查询设备在日期范围内开具的某类发票；成功时应答的 sjd.fpjh 为全部发票
     */
    public static JSONObject queryInvoices(String jqbh, String terminalNo, String invoiceType, Date startDate, Date endDate) {
        JSONArray invoices = new JSONArray();
        // ymxh is the zero-based page index, and each request asks for 10 records (mysl).
        for (int ymxh = 0; ; ymxh++) {
            JSONObject data = new JSONObject();
            data.put("kpzl", invoiceType);
            data.put("kssj", DateUtils.format(startDate, "yyyyMMdd"));
            data.put("jzsj", DateUtils.format(endDate, "yyyyMMdd"));
            data.put("mysl", "10");
            data.put("ymxh", String.valueOf(ymxh));
            JSONObject request = new JSONObject();
            request.put("czlx", ComponentInterfaceTypeEnum.QUERYINVOICES.getCzlx());
            request.put("hxbzdh", terminalNo);
            request.put("sjd", data);
            JSONObject answer = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(jqbh), request.toJSONString());
            // A failed page returns that page's reply at once, and any pages already collected are
            // dropped.
            if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
                return answer;
            }
            invoices.addAll(answer.getJSONObject("sjd").getJSONArray("fpjh"));
            // The loop stops once the collected count reaches zjsl, the total reported in the
            // latest reply, and that reply is returned with its fpjh replaced by the full list.
            // Example: zjsl 23 needs pages 0, 1 and 2, giving 10 + 10 + 3 invoices.
            if (invoices.size() >= answer.getJSONObject("sjd").getIntValue("zjsl")) {
                answer.getJSONObject("sjd").put("fpjh", invoices);
                return answer;
            }
        }
    }
}
