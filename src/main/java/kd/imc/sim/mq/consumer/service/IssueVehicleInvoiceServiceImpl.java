/*
 * Consumes a message that lists order numbers. It loads the vehicle invoices among them that are
 * not yet issued, ordered by order number, and issues each one in turn through
 * issueAllVehicleInvoice. That method checks the required fields and posts every plain field of
 * the invoice to the issuing service, keyed by the seller tax number. It then writes back either
 * the returned code, number, time and ok status, or the failed status and a shortened reason, and
 * saves the invoice. Errors are logged per invoice, so one failure does not stop the rest.
 */
package kd.imc.sim.mq.consumer.service;

import java.util.ArrayList;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 机动车发票的开票消息：逐张开具消息中未开具成功的机动车发票（sim_vatinvoice_vehicles）
 */
public class IssueVehicleInvoiceServiceImpl extends AbstractIssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueVehicleInvoiceServiceImpl.class);

    @Override
    public void issueInvoice(Object content, String appId, boolean isRetry, MessageAcker messageAcker) {
        // The content must be an ArrayList of order numbers; this cast runs before the try, so a
        // different payload throws before the acknowledgement below.
        ArrayList<String> orderNoList = (ArrayList<String>) content;
        try {
            // Only id, orderno and issuestatus are read here; the issuestatus filter leaves out
            // invoices already marked ok, so they are not sent again.
            DynamicObject[] vehicles = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", "id,orderno,issuestatus",
                    new QFilter("orderno", "in", orderNoList.toArray())
                            .and("issuestatus", "!=", IssueStatusEnum.ok.getCode()).toArray(), "orderno asc");
            for (DynamicObject vehicle : vehicles) {
                try {
                    // Each invoice is reloaded in full because the query above fetched only three
                    // fields, while the request built later copies every field.
                    issue(BusinessDataServiceHelper.loadSingle(vehicle.getPkValue(), "sim_vatinvoice_vehicles"));
                } catch (Exception e) {
                    LOGGER.error("SimConsumer 机动车开票异常_" + vehicle.getString("orderno"), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("SimConsumer 机动车开票异常", e);
        } finally {
            // The message is acknowledged even when loading or issuing threw; failures then remain
            // only in the log and in each invoice's result.
            messageAcker.ack(appId);
        }
    }

    /** 校验并开具一张机动车发票，保存开具结果或失败原因 */
    private void issue(DynamicObject vehicle) {
        issueAllVehicleInvoice(vehicle);
    }

    /**
     * 校验并开具一张机动车发票：购方名称、车辆识别代号必填，价税合计不能为0；开具结果（代码、号码、开票日期、状态）
     * 或失败原因保存到发票上，返回开具应答
     */
    public static VehicleInvoiceIssueResponseDTO issueAllVehicleInvoice(DynamicObject vehicle) {
        String error = null;
        // The checks run in order and only the first failure is kept: buyer name, then vehicle id
        // (either vin or vehicleidcode is enough), then total.
        if (StringUtils.isBlank(vehicle.getString("buyername"))) {
            error = ResManager.loadKDString("购方名称不能为空", "IssueVehicleInvoiceServiceImpl_0", "imc-sim-formplugin");
        } else if (StringUtils.isBlank(vehicle.getString("vin")) && StringUtils.isBlank(vehicle.getString("vehicleidcode"))) {
            error = ResManager.loadKDString("车辆识别代号不能为空", "IssueVehicleInvoiceServiceImpl_1", "imc-sim-formplugin");
        } else if (vehicle.getBigDecimal("totalamount").signum() == 0) {
            error = ResManager.loadKDString("价税合计不能为0", "IssueVehicleInvoiceServiceImpl_2", "imc-sim-formplugin");
        }
        if (error == null) {
            // The ordered JSON object keeps request_path first, followed by the invoice's fields
            // in their own order.
            JSONObject request = new JSONObject(true);
            request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_ISSUE.getRequestPath());
            for (Map.Entry<String, Object> value : vehicle.values().entrySet()) {
                // id, nested objects and entry collections are left out, so only the invoice's own
                // scalar fields are sent.
                if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection)
                        && !(value.getValue() instanceof DynamicObject)) {
                    request.put(value.getKey(), value.getValue());
                }
            }
            AllEleResponseDTO<JSONObject> answer = AllEleServiceHelper.doPost(vehicle.getString("salertaxno"), request, JSONObject.class);
            // On success the answer's data supplies the code and number, which are saved on the
            // invoice and also returned in the response.
            if (answer.getSuccess()) {
                JSONObject data = answer.getData();
                vehicle.set("invoicecode", data.getString("invoicecode"));
                vehicle.set("invoiceno", data.getString("invoiceno"));
                vehicle.set("issuetime", data.getDate("issuetime"));
                vehicle.set("issuestatus", IssueStatusEnum.ok.getCode());
                vehicle.set("result", answer.getDescription());
                ImcSaveServiceHelper.save(vehicle);
                VehicleInvoiceIssueResponseDTO response = new VehicleInvoiceIssueResponseDTO(ErrorType.SUCCESS.getCode(), answer.getDescription());
                response.setInvoiceCode(data.getString("invoicecode"));
                response.setInvoiceNo(data.getString("invoiceno"));
                return response;
            }
            // A refused request falls through to the shared failure path, with the service's
            // description as the reason.
            error = answer.getDescription();
        }
        LOGGER.info(String.format("SimConsumer机动车开票失败_%s, ErrorMsg: %s", vehicle.getString("orderno"), error));
        vehicle.set("issuestatus", IssueStatusEnum.failed.getCode());
        // The stored reason is cut to 200 GBK bytes, while the log line and the returned response
        // keep the full text.
        vehicle.set("result", GBKUtils.cutGBKString(error, 200));
        ImcSaveServiceHelper.save(vehicle);
        return new VehicleInvoiceIssueResponseDTO(ErrorType.FAIL.getCode(), error);
    }
}
