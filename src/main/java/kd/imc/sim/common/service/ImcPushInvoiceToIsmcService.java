/*
 * Sends one invoice, its header plus each item row, to the ISMC platform as a JSON request. When
 * the platform answers errcode 0000, it marks the invoice's uploadismcstatus as 1 and saves it.
 * The push method builds both the header and every item from values(), which flattens a
 * DynamicObject into an ordered JSON object.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.IsmcServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 发票推送到发票管理平台（ISMC）
 */
public class ImcPushInvoiceToIsmcService {

    private static final Log LOGGER = LogFactory.getLog(ImcPushInvoiceToIsmcService.class);

    /**
     * 推送发票（表头与明细）；推送成功记上传状态为已推送（uploadismcstatus 1）
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean isAsync) {
        JSONObject request = values(invoice);
        JSONArray items = new JSONArray();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            items.add(values(item));
        }
        request.put("items", items);
        // Any errcode other than 0000 is logged with the order number and the platform
        // description, and the invoice is neither changed nor saved.
        JSONObject response = IsmcServer.push(request);
        if (!"0000".equals(response.getString("errcode"))) {
            LOGGER.error("push invoice " + invoice.getString("orderno") + " to ismc failed: " + response.getString("description"));
            return;
        }
        invoice.set("uploadismcstatus", "1");
        ImcSaveServiceHelper.update(new DynamicObject[]{invoice});
    }

    private static JSONObject values(DynamicObject object) {
        // The true argument keeps insertion order, so keys appear in the order the object's
        // properties are iterated.
        JSONObject values = new JSONObject(true);
        for (Map.Entry<String, Object> value : object.values().entrySet()) {
            // Nested collections are skipped so item rows are sent only once, under the items key.
            // A referenced object is reduced to its primary key value.
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                values.put(value.getKey(), value.getValue() instanceof DynamicObject ? ((DynamicObject) value.getValue()).getPkValue() : value.getValue());
            }
        }
        return values;
    }
}
