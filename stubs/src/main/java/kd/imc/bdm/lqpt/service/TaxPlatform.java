/*
 * Replacement for the tax platform (a server that can't be had). It holds the red confirmations
 * registered on it as records of the store's table taxplatform_redconfirm (fields named as the
 * download answers name them, lines in "items"; a test or a data file fills it, an upload adds to
 * it), answers queries from them and keeps every request it was sent (requests()).
 * call() is the face that the service platform reaches (keys as in the request DTOs); lqpt() is the
 * direct (lqpt) face, whose keys are the short pinyin names of LQPT_KEYS.
 * issue() issues an invoice through the issuing replacement (kd.imc.bdm.common.helper.IssueServiceHelper:
 * the next number, the request's lines and amounts), once for an order number (a tax number listed
 * in the setting taxplatform.offline is answered as an offline device; a request without lines, a
 * vehicle invoice, is one line of its amounts); query() answers what was
 * issued for an order number (else the invoice of that orderNo in its pool, taxplatform_invoice);
 * sent() keeps the issue requests. The red info tables of tax
 * devices are records of the table taxplatform_redinfo (fields as sim_red_info's, lines in "items"),
 * answered by redInfos() to the devices and to the red info query.
 * The invoices whose state it knows are records of taxplatform_invoice (invoiceCode, invoiceNo,
 * salerTaxNo, buyerTaxNo, invoiceStatus: 01 normal, 02 invalid, 03 red, 04 partly red); an
 * invalidation adds or marks one.
 */
package kd.imc.bdm.lqpt.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.helper.IssueServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ImcConfigUtil;

public final class TaxPlatform {

    public static final String RED_CONFIRMS = "taxplatform_redconfirm";
    private static final String[] LQPT_KEYS = {"redConfirmBillNo", "hzqrdbh", "govRedConfirmBillUuid", "uuid",
            "enterIdentity", "lrfsf", "salerTaxNo", "xsfnsrsbh", "salerName", "xsfmc", "buyerTaxNo", "gmfnsrsbh",
            "buyerName", "gmfmc", "originalInvoiceCode", "lzfpdm", "originalInvoiceNo", "lzfphm", "totalAmount", "hzcxje",
            "totalTax", "hzcxse", "confirmStatus", "hzqrxxztDm", "applyDate", "lrrq", "redInvoiceNo", "hzfphm",
            "items", "mxList", "goodsName", "xmmc", "num", "sl", "unitPrice", "dj", "amount", "je", "taxRate", "slv", "tax", "se"};
    private static final List<JSONObject> REQUESTS = new CopyOnWriteArrayList<>();

    private TaxPlatform() {
    }

    /** The requests received, oldest first. */
    public static List<JSONObject> requests() {
        return REQUESTS;
    }

    /** Answers a request: {errcode, description, data[, totalElement]}. */
    public static JSONObject call(String taxNo, JSONObject request) {
        REQUESTS.add(request);
        String path = request.getString("request_path");
        if (AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath().equals(path)) {
            return queryRedConfirms(taxNo, request);
        }
        if (AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath().equals(path)) {
            return redConfirmDetail(request);
        }
        if (AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_CONFIRM.getRequestPath().equals(path)) {
            return confirmRedConfirm(taxNo, request);
        }
        if (AllEleInterfaceTypeEnum.RED_INFO_QUERY.getRequestPath().equals(path)) {
            return redInfos(taxNo, request.getString("applyStartDate"), request.getString("applyEndDate"), null, null, null);
        }
        if (AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath().equals(path)) {
            return applyRedConfirm(request);
        }
        if (AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_REVOKE.getRequestPath().equals(path)) {
            return revokeRedConfirm(taxNo, request);
        }
        if (AllEleInterfaceTypeEnum.INVOICE_INVALID.getRequestPath().equals(path)) {
            return invalidInvoice(request);
        }
        if (AllEleInterfaceTypeEnum.INVOICE_STATUS_QUERY.getRequestPath().equals(path)) {
            return invoiceStatus(request);
        }
        if (AllEleInterfaceTypeEnum.PAGER_PRINT_QUERY.getRequestPath().equals(path)) {
            return paperPrintInfo(request);
        }
        if (AllEleInterfaceTypeEnum.INVOICE_FILE_DOWNLOAD.getRequestPath().equals(path)) {
            return downloadFile(request);
        }
        if (AllEleInterfaceTypeEnum.INVOICE_ISSUE.getRequestPath().equals(path)) {
            return issue(request);
        }
        if (AllEleInterfaceTypeEnum.INVOICE_ISSUE_QUERY.getRequestPath().equals(path)) {
            return query(request.getString("orderno"));
        }
        if (AllEleInterfaceTypeEnum.INVOICE_NEXT_NO.getRequestPath().equals(path)) {
            return answer(ErrorType.SUCCESS.getCode(), "成功", next(request));
        }
        if (TaxPlatformInvoices.handles(path)) {
            return TaxPlatformInvoices.call(taxNo, request);
        }
        return answer("9999", "不支持的接口：" + path, null);
    }

    /** The direct face: the request's pinyin keys are read, and the answer's data given, by LQPT_KEYS. */
    public static JSONObject lqpt(JSONObject request) {
        JSONObject answer = call(request.getString("nsrsbh"), (JSONObject) rename(request, 1));
        answer.put("data", rename(answer.get("data"), 0));
        return answer;
    }

    /** The caller's red confirmations as seller (identity 0) or buyer, in the entry date range, a page of them. */
    private static JSONObject queryRedConfirms(String taxNo, JSONObject request) {
        boolean seller = "0".equals(request.getString("identity"));
        String ownTaxNo = isEmpty(request.getString(seller ? "salerTaxNo" : "buyerTaxNo")) ? taxNo : request.getString(seller ? "salerTaxNo" : "buyerTaxNo");
        if (ownTaxNo == null || ownTaxNo.isEmpty()) {
            return answer("9999", "纳税人识别号不能为空", null);
        }
        Date start = DynamicObject.toDate(request.getString("startDate"));
        Date end = DynamicObject.toDate(request.getString("endDate"));
        if (start != null && end != null && start.after(end)) {
            return answer("9999", "开始日期不能晚于结束日期", null);
        }
        String other = request.getString("otherSideTaxNo");
        String billNo = request.getString("redConfirmBillNo");
        List<JSONObject> found = new ArrayList<>();
        for (DynamicObject record : Store.find(RED_CONFIRMS, null)) {
            Date applyDay = DynamicObject.toDate(record.getString("applyDate").length() > 10
                    ? record.getString("applyDate").substring(0, 10) : record.getString("applyDate"));
            if (ownTaxNo.equals(record.getString(seller ? "salerTaxNo" : "buyerTaxNo"))
                    && (isEmpty(other) || other.equals(record.getString(seller ? "buyerTaxNo" : "salerTaxNo")))
                    && (isEmpty(billNo) || billNo.equals(record.getString("redConfirmBillNo")))
                    && (start == null || applyDay != null && !applyDay.before(start))
                    && (end == null || applyDay != null && !applyDay.after(end))) {
                JSONObject head = toJson(record);
                head.remove("items");
                found.add(head);
            }
        }
        int size = request.getIntValue("pageSize") > 0 ? request.getIntValue("pageSize") : 50;
        int from = Math.min(found.size(), (Math.max(request.getIntValue("page"), 1) - 1) * size);
        JSONObject answer = answer(ErrorType.SUCCESS.getCode(), "成功", new JSONArray(new ArrayList<>(found.subList(from, Math.min(found.size(), from + size)))));
        answer.put("totalElement", found.size());
        return answer;
    }

    private static JSONObject redConfirmDetail(JSONObject request) {
        String uuid = request.getString("govRedConfirmBillUuid");
        String billNo = request.getString("redConfirmBillNo");
        for (DynamicObject record : Store.find(RED_CONFIRMS, null)) {
            if ((isEmpty(uuid) ? billNo.equals(record.getString("redConfirmBillNo")) : uuid.equals(record.getString("govRedConfirmBillUuid")))
                    && (isEmpty(request.getString("salerTaxNo")) || request.getString("salerTaxNo").equals(record.getString("salerTaxNo")))) {
                return answer(ErrorType.SUCCESS.getCode(), "成功", toJson(record));
            }
        }
        return answer("9999", String.format("红字确认单[%s]不存在", billNo), null);
    }

    /** The side that must confirm (the buyer for status 02, the seller for 03) confirms: status 04. */
    private static JSONObject confirmRedConfirm(String taxNo, JSONObject request) {
        String billNo = request.getString("redConfirmBillNo");
        for (DynamicObject record : Store.find(RED_CONFIRMS, null)) {
            if (billNo != null && billNo.equals(record.getString("redConfirmBillNo"))) {
                String status = record.getString("confirmStatus");
                if (!"02".equals(status) && !"03".equals(status)) {
                    return answer("9999", String.format("红字确认单[%s]的状态[%s]不能确认", billNo, status), null);
                }
                if (!record.getString("02".equals(status) ? "buyerTaxNo" : "salerTaxNo").equals(taxNo)) {
                    return answer("9999", String.format("纳税人[%s]不是红字确认单[%s]的确认方", taxNo, billNo), null);
                }
                record.set("confirmStatus", "04");
                record.set("confirmDate", new Date());
                Store.save(new DynamicObject[]{record});
                return answer(ErrorType.SUCCESS.getCode(), "成功", toJson(record));
            }
        }
        return answer("9999", String.format("红字确认单[%s]不存在", billNo), null);
    }

    private static JSONObject toJson(DynamicObject record) {
        return new JSONObject((Map<String, Object>) Json.toJson(record));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    /** A copy with the keys of LQPT_KEYS renamed: from index 0 (request names) to 1 (pinyin), or back. */
    private static Object rename(Object value, int from) {
        if (value instanceof Map) {
            JSONObject out = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(e.getKey());
                for (int i = from; i < LQPT_KEYS.length; i += 2) {
                    if (LQPT_KEYS[i].equals(key)) {
                        key = LQPT_KEYS[i + 1 - 2 * from];
                        break;
                    }
                }
                out.put(key, rename(e.getValue(), from));
            }
            return out;
        }
        if (value instanceof List) {
            JSONArray out = new JSONArray();
            ((List<?>) value).forEach(v -> out.add(rename(v, from)));
            return out;
        }
        return value;
    }

    private static final List<JSONObject> SENT = new ArrayList<>();
    private static final Map<String, JSONObject> ISSUED = new LinkedHashMap<>();

    /**
     * Issues the invoice of the request (salertaxno, invoicetype, orderno, amounts, items). The
     * answer: errcode "0000" and data (the request with invoicecode, invoiceno, issuetime), or an
     * error code and description. An order number issued before gets the same invoice again.
     */
    private static synchronized JSONObject issue(JSONObject request) {
        SENT.add(request);
        String taxNo = request.getString("salertaxno");
        if (taxNo == null || taxNo.isEmpty()) {
            return answer("1001", "销方税号不能为空", null);
        }
        String offline = ImcConfigUtil.getValue("taxplatform", "offline");
        if (offline != null && ("," + offline + ",").contains("," + taxNo + ",")) {
            return answer("2001", "税控设备离线", null);
        }
        JSONObject issued = ISSUED.get(request.getString("orderno"));
        if (issued == null) {
            if (request.getJSONArray("items") == null) {
                // 无明细的发票（机动车发票）：一行，车辆类型与金额、税额
                JSONObject line = new JSONObject(true);
                line.put("goodsname", request.getString("vehicletype"));
                line.put("amount", request.getBigDecimal("invoiceamount"));
                line.put("tax", request.getBigDecimal("totaltax"));
                request.put("items", Collections.singletonList(line));
            }
            JSONObject answer = IssueServiceHelper.issue(request);
            if (!"0000".equals(answer.getString("errcode"))) {
                return answer;
            }
            issued = request.clone();
            issued.putAll(answer.getJSONObject("data"));
            ISSUED.put(request.getString("orderno"), issued);
        }
        return answer("0000", "开票成功", issued);
    }

    /** The code and number that the next invoice of the request (device or seller) will get. */
    private static synchronized JSONObject next(JSONObject request) {
        return IssueServiceHelper.next(request);
    }

    /** What was issued for the order number (or the pool's invoice of it): errcode "0000" and the invoice, or "3001" when none. */
    private static synchronized JSONObject query(String orderNo) {
        JSONObject issued = ISSUED.get(orderNo);
        if (issued == null) {
            for (DynamicObject record : Store.find(INVOICES, new kd.bos.orm.query.QFilter("orderNo", "=", orderNo).toArray())) {
                issued = new JSONObject(true);
                issued.put("invoicecode", record.getString("invoiceCode"));
                issued.put("invoiceno", record.getString("invoiceNo"));
                issued.put("issuetime", DynamicObject.toDate(record.getString("invoiceDate")));
            }
        }
        return issued == null ? answer("3001", "未查询到发票", null) : answer("0000", "查询成功", issued);
    }

    private static JSONObject answer(String code, String description, JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    /** The requests sent since the last clear. */
    public static synchronized List<JSONObject> sent() {
        return new ArrayList<>(SENT);
    }

    /** Forgets what was sent and issued (a new platform). */
    public static synchronized void clear() {
        SENT.clear();
        IssueServiceHelper.reset();
        ISSUED.clear();
    }

    public static final String INVOICES = "taxplatform_invoice";

    private static DynamicObject findInvoice(JSONObject request) {
        for (DynamicObject record : Store.find(INVOICES, null)) {
            if (record.getString("invoiceNo").equals(request.getString("invoiceNo"))
                    && record.getString("invoiceCode").equals(request.getString("invoiceCode") == null ? "" : request.getString("invoiceCode"))) {
                return record;
            }
        }
        return null;
    }

    /** Invalidates a tax-control invoice of the seller: one already invalid or reversed, or an all-electronic one, is refused. */
    private static JSONObject invalidInvoice(JSONObject request) {
        String invoiceNo = request.getString("invoiceNo");
        if (request.getString("invoiceType") != null && request.getString("invoiceType").endsWith("xdp")) {
            return answer("9999", String.format("发票[%s]为数电发票，不能作废", invoiceNo), null);
        }
        DynamicObject record = findInvoice(request);
        if (record != null && !"01".equals(record.getString("invoiceStatus"))) {
            return answer("9999", String.format("发票[%s]的状态[%s]不能作废", invoiceNo, record.getString("invoiceStatus")), null);
        }
        if (record == null) {
            record = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(INVOICES));
            for (String key : new String[]{"invoiceCode", "invoiceNo", "salerTaxNo", "buyerTaxNo", "invoiceType"}) {
                record.set(key, request.getString(key) == null ? "" : request.getString(key));
            }
        }
        record.set("invoiceStatus", "02");
        record.set("invalidDate", new Date());
        Store.save(new DynamicObject[]{record});
        return answer(ErrorType.SUCCESS.getCode(), "作废成功", toJson(record));
    }

    /** The state of an invoice the platform knows; the applicant must be its seller or buyer. */
    private static JSONObject invoiceStatus(JSONObject request) {
        DynamicObject record = findInvoice(request);
        if (record == null) {
            return answer("9999", String.format("未查询到发票[%s]", request.getString("invoiceNo")), null);
        }
        String applicant = "1".equals(request.getString("applicant")) ? "salerTaxNo" : "buyerTaxNo";
        if (!record.getString(applicant).equals(request.getString(applicant))) {
            return answer("9999", String.format("纳税人[%s]无权查询发票[%s]", request.getString(applicant), request.getString("invoiceNo")), null);
        }
        return answer(ErrorType.SUCCESS.getCode(), "成功", toJson(record));
    }

    /** A file of an issued invoice, kept in the bureau's store: its place there, by seller and invoice number. */
    private static JSONObject downloadFile(JSONObject request) {
        String fileUrl = request.getString("fileUrl");
        if (isEmpty(request.getString("invoiceNo")) || fileUrl == null || !fileUrl.startsWith("http")) {
            return answer("9999", String.format("发票[%s]的文件地址[%s]无法下载", request.getString("invoiceNo"), fileUrl), null);
        }
        JSONObject data = new JSONObject();
        data.put("localFileUrl", "rpa/" + request.getString("salerTaxNo") + "/" + request.getString("invoiceNo") + "." + request.getString("fileType"));
        return answer(ErrorType.SUCCESS.getCode(), "下载成功", data);
    }

    /**
     * Enters a red confirmation (enterIdentity 0 the seller, 1 the buyer): refused without a blue
     * invoice number or with an amount that is not negative. Its number is the day and a counter
     * (20 digits); the other side must confirm it (02 entered by the seller, 03 by the buyer), but
     * none needs to when the buyer has no tax number (01). Its uuid is also the batch number.
     */
    private static JSONObject applyRedConfirm(JSONObject request) {
        if (isEmpty(request.getString("originalInvoiceNo"))) {
            return answer("9999", "蓝字发票号码不能为空", null);
        }
        java.math.BigDecimal amount = request.getBigDecimal("invoiceAmount");
        if (amount == null || amount.signum() >= 0) {
            return answer("9999", "红字冲销金额必须小于0", null);
        }
        Date now = new Date();
        String number = String.format("%tY%<tm%<td%012d", now, Store.find(RED_CONFIRMS, null).size() + 1);
        DynamicObject record = Store.newObject(RED_CONFIRMS);
        for (String key : new String[]{"enterIdentity", "salerTaxNo", "salerName", "buyerTaxNo", "buyerName",
                "originalInvoiceCode", "originalInvoiceNo", "totalTax"}) {
            record.set(key, request.get(key));
        }
        record.set("totalAmount", amount);
        record.set("redConfirmBillNo", number);
        record.set("govRedConfirmBillUuid", java.util.UUID.nameUUIDFromBytes(number.getBytes()).toString().replace("-", ""));
        record.set("confirmStatus", isEmpty(request.getString("buyerTaxNo")) ? "01" : "1".equals(request.getString("enterIdentity")) ? "03" : "02");
        record.set("applyDate", String.format("%tF %<tT", now));
        JSONArray items = request.getJSONArray("items");
        if (items != null) {
            items.forEach(item -> record.getDynamicObjectCollection("items").add(Json.toObject("items", (JSONObject) item)));
        }
        Store.save(new DynamicObject[]{record});
        JSONObject data = new JSONObject();
        data.put("govRedConfirmBillUuid", record.getString("govRedConfirmBillUuid"));
        data.put("redConfirmBillNo", number);
        data.put("redConfirmEnterDate", record.getString("applyDate"));
        data.put("redConfirmBillStatus", record.getString("confirmStatus"));
        data.put("batchNo", record.getString("govRedConfirmBillUuid"));
        return answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    /**
     * Revokes a red confirmation (by uuid, else number) for its seller or buyer: 04 becomes 09
     * (revoked after confirmation), 01 to 03 become 08 (revoked by its maker); others can't be.
     */
    private static JSONObject revokeRedConfirm(String taxNo, JSONObject request) {
        String uuid = request.getString("govRedConfirmBillUuid");
        for (DynamicObject record : Store.find(RED_CONFIRMS, null)) {
            if (isEmpty(uuid) ? record.getString("redConfirmBillNo").equals(request.getString("redConfirmBillNo"))
                    : uuid.equals(record.getString("govRedConfirmBillUuid"))) {
                String status = record.getString("confirmStatus");
                if (!record.getString("salerTaxNo").equals(taxNo) && !record.getString("buyerTaxNo").equals(taxNo)) {
                    return answer("9999", String.format("纳税人[%s]不是红字确认单[%s]的购销方", taxNo, record.getString("redConfirmBillNo")), null);
                }
                if (!"01".equals(status) && !"02".equals(status) && !"03".equals(status) && !"04".equals(status)) {
                    return answer("9999", String.format("红字确认单[%s]的状态[%s]不能撤销", record.getString("redConfirmBillNo"), status), null);
                }
                record.set("confirmStatus", "04".equals(status) ? "09" : "08");
                Store.save(new DynamicObject[]{record});
                JSONObject data = new JSONObject();
                data.put("redConfirmBillStatus", record.getString("confirmStatus"));
                return answer(ErrorType.SUCCESS.getCode(), "成功", data);
            }
        }
        return answer("9999", String.format("红字确认单[%s]不存在", isEmpty(uuid) ? request.getString("redConfirmBillNo") : uuid), null);
    }

    /**
     * The seller's red info tables whose apply date (applydate) is in the range (dates yyyy-MM-dd or
     * yyyyMMdd), and of the buyer, number and invoice type when given; refused without a tax number
     * or with a start after the end.
     */
    public static synchronized JSONObject redInfos(String taxNo, String start, String end, String buyerTaxNo, String infoCode, String invoiceType) {
        Date from = DynamicObject.toDate(dashed(start));
        Date to = DynamicObject.toDate(dashed(end));
        if (isEmpty(taxNo)) {
            return answer("9999", "纳税人识别号不能为空", null);
        }
        if (from != null && to != null && from.after(to)) {
            return answer("9999", "开始日期不能晚于结束日期", null);
        }
        JSONArray found = new JSONArray();
        for (DynamicObject record : Store.find("taxplatform_redinfo", null)) {
            Date day = DynamicObject.toDate(record.getString("applydate").length() > 10 ? record.getString("applydate").substring(0, 10) : record.getString("applydate"));
            if (taxNo.equals(record.getString("salertaxno")) && (from == null || day != null && !day.before(from)) && (to == null || day != null && !day.after(to))
                    && (isEmpty(buyerTaxNo) || buyerTaxNo.equals(record.getString("buyertaxno")))
                    && (isEmpty(infoCode) || infoCode.equals(record.getString("infocode")))
                    && (isEmpty(invoiceType) || invoiceType.equals(record.getString("invoicetype")))) {
                JSONObject info = (JSONObject) com.alibaba.fastjson.JSON.toJSON(Json.toJson(record));
                info.remove("id");
                if (info.getJSONArray("items") != null) {
                    info.getJSONArray("items").forEach(item -> ((JSONObject) item).remove("id"));
                }
                found.add(info);
            }
        }
        return answer(ErrorType.SUCCESS.getCode(), "成功", found);
    }

    private static String dashed(String date) {
        return date != null && date.matches("\\d{8}") ? date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6) : date;
    }

    /** What the bureau prints an all-electronic paper invoice with: its category, number and how often it was asked (printTimes). */
    private static JSONObject paperPrintInfo(JSONObject request) {
        String invoiceNo = request.getString("invoiceNo");
        if (isEmpty(invoiceNo) || isEmpty(request.getString("govInvoiceType"))) {
            return answer("9999", "发票号码和发票种类不能为空", null);
        }
        long times = REQUESTS.stream().filter(r -> AllEleInterfaceTypeEnum.PAGER_PRINT_QUERY.getRequestPath().equals(r.getString("request_path"))
                && invoiceNo.equals(r.getString("invoiceNo"))).count();
        JSONObject data = new JSONObject();
        data.put("govInvoiceType", request.getString("govInvoiceType"));
        data.put("invoiceNo", invoiceNo);
        data.put("printTimes", times);
        return answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

}
