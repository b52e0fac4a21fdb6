/*
 * Turns the issuing service's answer to a red-reversal request for one vehicle invoice into stored
 * records. A missing or failed answer only appends a localized message to the caller's error list.
 * A successful answer creates a new red invoice from the blue one, sets the numbers returned in
 * data on it, negates its three amount fields, and saves the red and blue invoices together in one
 * call.
 */
package kd.imc.sim.formplugin.vehicle.control;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 机动车发票批量红冲
 */
public class VehicleInvoiceBatchRedController {

    /**
     * 处理一张蓝票的红冲应答：成功时保存红票（开票类型1，金额取负，带原蓝票代码号码）并把蓝票置为全额红冲（6）；
     * 失败时把“单据编号 X 红冲失败：原因”记入错误信息
     */
    public static void handleRespData(List<String> errorMsg, DynamicObject blueInvoice, JSONObject results) {
        // A null answer and any errcode other than the success code both count as failure; when
        // the answer is null the reason is left empty instead of being read from it.
        if (results == null || !ErrorType.SUCCESS.getCode().equals(results.getString("errcode"))) {
            errorMsg.add(String.format(ResManager.loadKDString("单据编号 %1$s 红冲失败：%2$s", "VehicleInvoiceBatchRedController_0", "imc-sim-formplugin"),
                    blueInvoice.getString("billno"), results == null ? "" : results.getString("description")));
            return;
        }
        JSONObject data = results.getJSONObject("data");
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        // Every field except id is copied, so the red object keeps its own new key and is saved as
        // a separate record; the fields set below then overwrite the copied values.
        blueInvoice.values().forEach((k, v) -> {
            if (!"id".equals(k)) {
                red.set(k, v);
            }
        });
        // Example: blue bill number V001 gives red bill number V001-R.
        red.set("billno", blueInvoice.getString("billno") + "-R");
        red.set("orderno", data.getString("orderno"));
        red.set("issuetype", "1");
        red.set("invoicecode", data.getString("invoicecode"));
        red.set("invoiceno", data.getString("invoiceno"));
        red.set("issuetime", data.getDate("issuetime"));
        red.set("blueinvoicecode", blueInvoice.getString("invoicecode"));
        red.set("blueinvoiceno", blueInvoice.getString("invoiceno"));
        red.set("issuestatus", IssueStatusEnum.ok.getCode());
        red.set("invoicestatus", "0");
        // Each amount is the blue value negated, so a blue total of 113.00 becomes -113.00 on the
        // red invoice.
        for (String amount : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            red.set(amount, blueInvoice.getBigDecimal(amount).negate());
        }
        // The blue status changes only in memory here; the save below writes it together with the
        // red invoice.
        blueInvoice.set("invoicestatus", "6");
        SaveServiceHelper.save(new DynamicObject[]{red, blueInvoice});
    }
}
