/*
 * Replacement for the tax platform (a server that can't be had): its pool of issued invoices, the
 * records of the store's table taxplatform_invoice (fields named as the pool's answers name them:
 * invoiceCode, invoiceNo, invoiceDate yyyy-MM-dd HH:mm:ss, salerTaxNo, buyerTaxNo, invoiceType,
 * invoiceStatus, amounts as text, items; a data file fills it). It answers page queries of the pool
 * (for the seller, or the buyer with dataType 1, in a date range, of a type or number) and
 * asynchronous downloads: an application gives a batch number, a result query gives its pages
 * (the application's invoiceTypes, numbers such as 82; -1 or none for every type).
 */
package kd.imc.bdm.lqpt.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;

/**
 * Answers three request paths from the store. An application saves the request as a batch record
 * and returns "B" plus its key. A result query drops the first character of batchNo to reload that
 * batch and rebuilds the filter from its dataType, dates and invoiceTypes, while a page query
 * reads searchOpt directly. Both then match records on the tax number, on the first ten characters
 * of invoiceDate, and on invoiceTypes with leading zeros stripped. They return one page (50 if
 * unset, empty past the end) with the full match count.
 */
public final class TaxPlatformInvoices {

    public static final String INVOICES = "taxplatform_invoice";
    public static final String BATCHES = "taxplatform_download_batch";

    private TaxPlatformInvoices() {
    }

    static boolean handles(String path) {
        return AllEleInterfaceTypeEnum.PAGE_QUERY_FULL_INVOICE_BODY.getRequestPath().equals(path)
                || AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_DATA_STATUS_REQ.getRequestPath().equals(path)
                || AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_DATA_STATUS_RSP.getRequestPath().equals(path);
    }

    static JSONObject call(String taxNo, JSONObject request) {
        String path = request.getString("request_path");
        if (taxNo == null || taxNo.isEmpty()) {
            return answer("9999", "纳税人识别号不能为空", null, 0);
        }
        if (AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_DATA_STATUS_REQ.getRequestPath().equals(path)) {
            DynamicObject batch = Store.newObject(BATCHES);
            batch.set("taxno", taxNo);
            batch.set("request", request.toJSONString());
            Store.save(new DynamicObject[]{batch});
            JSONObject data = new JSONObject();
            data.put("batchNo", "B" + batch.getPkValue());
            return answer("0000", "申请成功", data, 0);
        }
        JSONObject search = request.getJSONObject("searchOpt");
        int page = search == null ? request.getIntValue("currentPage") : search.getIntValue("pageNo");
        int size = search == null ? request.getIntValue("pageSize") : search.getIntValue("pageSize");
        if (search == null) {
            DynamicObject batch = Store.get(BATCHES, request.getString("batchNo").substring(1));
            if (batch == null) {
                return answer("9999", "批次号不存在", null, 0);
            }
            JSONObject apply = JSONObject.parseObject(batch.getString("request"));
            search = new JSONObject();
            search.put("dataType", apply.get("dataType"));
            search.put("startTime", apply.get("startDate"));
            search.put("endTime", apply.get("endDate"));
            search.put("invoiceTypes", apply.get("invoiceTypes"));
        }
        Date start = DynamicObject.toDate(search.getString("startTime"));
        Date end = DynamicObject.toDate(search.getString("endTime"));
        if (start != null && end != null && start.after(end)) {
            return answer("9999", "开始日期不能晚于结束日期", null, 0);
        }
        boolean buyer = search.getIntValue("dataType") == 1;
        List<JSONObject> found = new ArrayList<>();
        for (DynamicObject record : Store.find(INVOICES, null)) {
            String day = record.getString("invoiceDate").length() > 10 ? record.getString("invoiceDate").substring(0, 10) : record.getString("invoiceDate");
            Date date = DynamicObject.toDate(day);
            if (taxNo.equals(record.getString(buyer ? "buyerTaxNo" : "salerTaxNo"))
                    && (start == null || date != null && !date.before(start)) && (end == null || date != null && !date.after(end))
                    && matches(search.getString("invoiceType"), record.getString("invoiceType"))
                    && ofTypes(search.getJSONArray("invoiceTypes"), record.getString("invoiceType"))
                    && matches(search.getString("invoiceNo"), record.getString("invoiceNo"))
                    && matches(search.getString("qdInvoiceNo"), record.getString("invoiceNo"))) {
                found.add(new JSONObject((Map<String, Object>) Json.toJson(record)));
            }
        }
        size = size > 0 ? size : 50;
        int from = Math.min(found.size(), (Math.max(page, 1) - 1) * size);
        return answer("0000", "成功", new JSONArray(new ArrayList<>(found.subList(from, Math.min(found.size(), from + size)))), found.size());
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private static boolean ofTypes(JSONArray types, String value) {
        return types == null || types.isEmpty() || types.contains(-1)
                || types.stream().anyMatch(type -> String.valueOf(type).equals(String.valueOf(value).replaceFirst("^0+(?=\\d)", "")));
    }

    private static JSONObject answer(String errcode, String description, Object data, int total) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        answer.put("totalElement", total);
        return answer;
    }
}
