/*
 * Replacement for a server that can't be had: the invoice management platform (ISMC). It keeps the
 * invoices pushed to it as records of the store's table ismc_invoice (by orderno; a data file may
 * fill it), refuses one without order number or seller tax number, and answers a query by order
 * number with what it holds.
 */
package kd.bos.host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IsmcServer {

    public static final String INVOICES = "ismc_invoice";

    private IsmcServer() {
    }

    public static synchronized JSONObject push(JSONObject invoice) {
        String orderNo = invoice.getString("orderno");
        if (orderNo == null || orderNo.isEmpty() || invoice.getString("salertaxno") == null || invoice.getString("salertaxno").isEmpty()) {
            return answer("1001", "流水号和销方税号不能为空", null);
        }
        List<DynamicObject> found = Store.find(INVOICES, new QFilter("orderno", "=", orderNo).toArray());
        DynamicObject record = found.isEmpty() ? Store.newObject(INVOICES) : found.get(0);
        for (Map.Entry<String, Object> value : invoice.entrySet()) {
            if (!"id".equals(value.getKey())) {
                record.set(value.getKey(), value.getValue());
            }
        }
        Store.save(new DynamicObject[]{record});
        return answer("0000", "推送成功", null);
    }

    public static synchronized JSONObject query(String orderNo) {
        List<DynamicObject> found = Store.find(INVOICES, new QFilter("orderno", "=", orderNo).toArray());
        if (found.isEmpty()) {
            return answer("3001", "未查询到流水号" + orderNo + "的发票", null);
        }
        return answer("0000", "查询成功", new JSONObject((Map<String, Object>) Json.toJson(found.get(0))));
    }

    private static JSONObject answer(String code, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", code);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }
}
