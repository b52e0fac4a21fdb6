/*
 * Replacement for the invoice receiving system's FpzsService (another application that can't be
 * had). A download of output invoices (outInvoiceApply) takes the seller's invoices of the period
 * and of the invoice type asked for (the pool's code, 82) from the tax platform's pool and stores
 * those the invoicing app lacks as sim_vatinvoice (its invoice type, status and amounts); its
 * batch (a record of rim_download_batch) answers outInvoiceDownloadResult. A file download
 * (downOutFile) puts a file of each invoice sent into the file store. A call without tax number or
 * account is refused.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.lqpt.service.TaxPlatform;

public final class RimServer {

    public static final String BATCHES = "rim_download_batch";

    private RimServer() {
    }

    @SuppressWarnings("unchecked")
    public static Object call(String method, Object param) {
        JSONObject request = new JSONObject((Map<String, Object>) param);
        switch (method) {
            case "outInvoiceApply":
                return apply(request);
            case "outInvoiceDownloadResult":
                DynamicObject batch = request.getString("batchNo") == null ? null : Store.get(BATCHES, request.getString("batchNo"));
                return batch == null ? answer("1002", "批次不存在", null)
                        : answer("0000", "成功", JSONObject.parseObject(batch.getString("result")));
            case "downOutFile":
                return downOutFile(request);
            default:
                return answer("9999", "不支持的服务：" + method, null);
        }
    }

    private static JSONObject apply(JSONObject request) {
        String taxNo = request.getString("taxNo");
        if (taxNo == null || taxNo.isEmpty()) {
            return answer("1001", "税号不能为空", null);
        }
        JSONObject search = new JSONObject();
        search.put("startTime", request.getString("firstDate"));
        search.put("endTime", request.getString("endDate"));
        search.put("pageSize", 10000);
        search.put("dataType", request.get("dataType"));
        search.put("invoiceType", request.getString("invoiceType"));
        JSONObject query = new JSONObject();
        query.put("request_path", AllEleInterfaceTypeEnum.PAGE_QUERY_FULL_INVOICE_BODY.getRequestPath());
        query.put("searchOpt", search);
        JSONObject pool = TaxPlatform.call(taxNo, query);
        if (!"0000".equals(pool.getString("errcode"))) {
            return answer(pool.getString("errcode"), pool.getString("description"), null);
        }
        JSONArray invoices = pool.getJSONArray("data");
        int saved = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject one = invoices.getJSONObject(i);
            if (Store.find("sim_vatinvoice", new QFilter("invoiceno", "=", one.getString("invoiceNo")).toArray()).isEmpty()) {
                DynamicObject invoice = Store.newObject("sim_vatinvoice");
                String[] fields = {"invoicecode", "invoiceCode", "invoiceno", "invoiceNo", "salertaxno", "salerTaxNo", "salername", "salerName",
                    "buyertaxno", "buyerTaxNo", "buyername", "buyerName", "issuetime", "invoiceDate"};
                for (int f = 0; f < fields.length; f += 2) {
                    invoice.set(fields[f], one.get(fields[f + 1]));
                }
                invoice.set("invoicetype", typeCode(one.getString("invoiceType")));
                String status = one.getString("invoiceStatus");
                // the pool's status: 01 normal, 02 invalid, 03 red in full, 04 red in part
                invoice.set("invoicestatus", "01".equals(status) ? "0" : "02".equals(status) ? "2" : "03".equals(status) ? "6" : "04".equals(status) ? "5" : status);
                invoice.set("invoiceamount", one.getBigDecimal("invoiceAmount"));
                invoice.set("totaltax", one.getBigDecimal("totalTaxAmount"));
                invoice.set("totalamount", one.getBigDecimal("totalAmount"));
                invoice.set("issuetype", invoice.getBigDecimal("totalamount").signum() < 0 ? "1" : "0");
                invoice.set("orgid", request.get("orgId"));
                invoice.set("issuestatus", "0");
                Store.save(new DynamicObject[]{invoice});
                saved++;
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("status", "success");
        result.put("totalNum", String.valueOf(invoices.size()));
        result.put("successNum", String.valueOf(saved));
        DynamicObject batch = Store.newObject(BATCHES);
        batch.set("taxno", taxNo);
        batch.set("result", result.toJSONString());
        Store.save(new DynamicObject[]{batch});
        JSONObject data = new JSONObject();
        data.put("batchNo", String.valueOf(batch.getPkValue()));
        return answer("0000", "成功", data);
    }

    /** The invoicing app's type code of the pool's type (82: 10xdp). */
    private static String typeCode(String poolType) {
        for (InvoiceType type : InvoiceType.values()) {
            if (String.valueOf(poolType).equals(InvoiceType.getBaseCodeByInvoiceTypeCode(type.getTypeCode()))) {
                return type.getTypeCode();
            }
        }
        return poolType;
    }

    private static JSONObject downOutFile(JSONObject request) {
        if (request.getString("account") == null || request.getString("account").isEmpty()) {
            return answer("1001", "电子税局账号不能为空", null);
        }
        JSONArray done = new JSONArray();
        JSONArray invoices = request.getJSONArray("invoices");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            FileServer.put("rim/" + request.getString("taxNo") + "/" + invoice.getString("invoiceNo") + ".pdf",
                    invoice.toJSONString().getBytes(StandardCharsets.UTF_8));
            done.add(invoice.getString("invoiceNo"));
        }
        JSONObject answer = answer("0000", "成功", null);
        answer.put("batchNo", "F" + Store.nextId());
        answer.put("successInvoices", done);
        return answer;
    }

    private static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", errcode);
        answer.put("description", description);
        // a refusal carries an empty data object, as the service answers
        answer.put("data", data == null ? new JSONObject() : data);
        return answer;
    }
}
