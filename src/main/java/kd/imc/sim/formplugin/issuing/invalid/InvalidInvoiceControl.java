/*
 * Handles the result of the invalidation page. When the page returns invoice keys, each invoice is
 * invalidated through the tax service and the successful ones are saved. The outcome is shown as a
 * success or error notification. Returned data without keys is shown as-is from its success and
 * message entries.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 作废发票结果提示
 */
public class InvalidInvoiceControl {

    /**
     * 作废界面返回的结果：确认作废的发票（keys）在此经税局作废并保存作废状态（2），
     * 结果 success 为真时提示成功，否则提示 message 中的失败原因
     */
    @SuppressWarnings("unchecked")
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        // The returned data must be a map; any other type fails the cast.
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (result.containsKey("keys")) {
            // The keys are round-tripped through JSON to get a plain Object array of primary keys,
            // and the invalidation outcome replaces the returned map.
            result = invalid(JSONArray.parseArray(JSONArray.toJSONString(result.get("keys"))).toArray());
        }
        // A missing or non-boolean success entry counts as failure.
        if (Boolean.TRUE.equals(result.get("success"))) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("作废成功", "InvalidInvoiceControl_0", "imc-sim-formplugin"));
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("作废失败：%s", "InvalidInvoiceControl_1",
                    "imc-sim-formplugin"), result.get("message")));
        }
    }

    /**
     * 逐张向税局作废，成功的发票记为作废（invoicestatus 2）并记作废时间和作废人
     */
    private static Map<String, Object> invalid(Object[] keys) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load(keys, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        List<String> errors = new ArrayList<>();
        List<DynamicObject> invalidated = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            JSONObject request = new JSONObject();
            request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_INVALID.getRequestPath());
            request.put("salerTaxNo", invoice.getString("salertaxno"));
            request.put("buyerTaxNo", invoice.getString("buyertaxno"));
            request.put("invoiceType", invoice.getString("invoicetype"));
            request.put("invoiceCode", invoice.getString("invoicecode"));
            request.put("invoiceNo", invoice.getString("invoiceno"));
            // The request is sent under the seller's tax number.
            AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(invoice.getString("salertaxno"), request, JSONObject.class);
            // A failed invoice is skipped and its description collected, so the remaining invoices
            // are still processed.
            if (!response.getSuccess()) {
                errors.add(response.getDescription());
                continue;
            }
            invoice.set("invoicestatus", "2");
            invoice.set("invalidtime", new Date());
            invoice.set("invaliduser", RequestContext.get().getUserName());
            invalidated.add(invoice);
        }
        // Only invoices the service accepted are updated. With partial success those are saved,
        // while the overall result still reports failure.
        ImcSaveServiceHelper.update(invalidated.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>(4);
        // Success means no invoice failed; an empty key list yields success.
        result.put("success", errors.isEmpty());
        // Reasons are joined with a full-width semicolon; the message is empty when all succeed.
        result.put("message", String.join("；", errors));
        return result;
    }
}
