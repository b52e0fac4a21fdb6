/*
 * Replacement for the other module (kd.imc.bdm) and for the tax devices and the tax platform that it
 * reaches (servers that can't be had): issues an invoice for a request. A tax-control invoice takes
 * its code from the device (the last 12 digits of the device number) and the next 8-digit number of
 * that code; an all-electronic one the next 20-digit number of the seller's tax number. The answer
 * returns the request's lines and amounts; the totals must equal the sums of the lines, and a
 * tax-control invoice needs a device. Every request is kept (requests()); a tax-control invoice is
 * also kept as the device's record (kd.bos.host.TaxDevice, in the device's fields). A red invoice
 * (issuetype 1) lowers what is left to reverse of the blue invoice that it names (sim_vatinvoice by
 * originalinvoicecode/no or blueinvoicecode/no): remainredamount by its amount, canredtaxamount by its tax,
 * and of the blue line of each red line's goods name itemremainredamount and itemremainredtax by the
 * line's amount and tax.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.TaxDevice;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

public class IssueServiceHelper {

    private static final List<JSONObject> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, Long> NUMBERS = new ConcurrentHashMap<>();

    /** Forgets the requests and numbers given (a new server, for tests). */
    public static void reset() {
        REQUESTS.clear();
        NUMBERS.clear();
    }

    /** The requests received, oldest first. */
    public static List<JSONObject> requests() {
        return REQUESTS;
    }

    /** Issues the invoice: {errcode, description, data: invoicecode, invoiceno, issuetime, the request's amounts and items}. */
    public static JSONObject issue(JSONObject request) {
        REQUESTS.add(request);
        boolean allEle = InvoiceUtils.isAllEInvoice(request.getString("invoicetype")) || AllEleAuthHelper.isElePaper(request.getString("iselepaper"));
        String jqbh = request.getString("jqbh");
        if (!allEle && (jqbh == null || jqbh.isEmpty())) {
            return answer("9999", "税控发票须选择开票设备", null);
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (Object one : request.getJSONArray("items")) {
            amount = amount.add(((JSONObject) one).getBigDecimal("amount"));
            tax = tax.add(((JSONObject) one).getBigDecimal("tax"));
        }
        if (request.getJSONArray("items").isEmpty() || amount.compareTo(request.getBigDecimal("invoiceamount")) != 0
                || tax.compareTo(request.getBigDecimal("totaltax")) != 0
                || amount.add(tax).compareTo(request.getBigDecimal("totalamount")) != 0) {
            return answer("9999", "发票明细与合计金额不一致", null);
        }
        JSONObject data = new JSONObject();
        String code = allEle ? "" : String.format("%12s", jqbh.replaceAll("\\D", "")).replace(' ', '0');
        code = code.substring(code.length() - (allEle ? 0 : 12));
        String key = allEle ? request.getString("salertaxno") : code;
        long next = NUMBERS.merge(key, 1L, Long::sum);
        Date now = new Date();
        data.put("invoicecode", code);
        data.put("invoiceno", allEle ? new SimpleDateFormat("yy").format(now) + String.format("%018d", next) : String.format("%08d", next));
        data.put("issuetime", now);
        data.put("issuetype", request.getString("issuetype"));
        data.put("jqbh", jqbh);
        data.put("terminalno", request.getString("terminalno"));
        data.put("invoiceamount", amount);
        data.put("totaltax", tax);
        data.put("totalamount", amount.add(tax));
        data.put("items", request.getJSONArray("items"));
        if (!allEle) {
            keepOnDevice(request, data);
        }
        if (IssueType.RED_INVOICE.getTypeCode().equals(request.getString("issuetype"))) {
            lowerBlueInvoice(request, amount, tax);
        }
        return answer("0000", "成功", data);
    }

    /** The blue invoice named by the red one goes down by it (amounts of the red invoice are negative). */
    private static void lowerBlueInvoice(JSONObject request, BigDecimal amount, BigDecimal tax) {
        String no = StringUtils.defaultIfEmpty(request.getString("originalinvoiceno"), request.getString("blueinvoiceno"));
        String code = StringUtils.defaultIfEmpty(request.getString("originalinvoicecode"), request.getString("blueinvoicecode"));
        List<DynamicObject> blues = StringUtils.isEmpty(no) ? Collections.emptyList()
                : Store.find("sim_vatinvoice", InvoiceQueryUtil.getInvoiceByCodeAndNo(code, no).toArray());
        if (blues.isEmpty()) {
            return;
        }
        DynamicObject blue = blues.get(0);
        blue.set("remainredamount", blue.getBigDecimal("remainredamount").add(amount));
        blue.set("canredtaxamount", blue.getBigDecimal("canredtaxamount").add(tax));
        for (Object one : request.getJSONArray("items")) {
            JSONObject line = (JSONObject) one;
            for (DynamicObject item : blue.getDynamicObjectCollection("items")) {
                if (item.getString("goodsname").equals(line.getString("goodsname")) && item.getBigDecimal("itemremainredamount").signum() > 0) {
                    item.set("itemremainredamount", item.getBigDecimal("itemremainredamount").add(line.getBigDecimal("amount")));
                    item.set("itemremainredtax", item.getBigDecimal("itemremainredtax").add(line.getBigDecimal("tax")));
                    break;
                }
            }
        }
        Store.save(new DynamicObject[]{blue});
    }

    /** The device's record of the issued invoice: its own fields, kpzl its type code (004 0, 007 2, 025 41, 026 51, 028 52, 005 12, 006 42). */
    private static void keepOnDevice(JSONObject request, JSONObject data) {
        String[] types = {"004", "0", "007", "2", "025", "41", "026", "51", "028", "52", "005", "12", "006", "42"};
        int at = Arrays.asList(types).indexOf(request.getString("invoicetype"));
        DynamicObject record = Store.newObject(TaxDevice.INVOICES);
        record.set("jqbh", data.getString("jqbh"));
        record.set("fpdm", data.getString("invoicecode"));
        record.set("fphm", data.getString("invoiceno"));
        record.set("kprq", new SimpleDateFormat("yyyyMMddHHmmss").format(data.getDate("issuetime")));
        record.set("kpzl", at % 2 == 0 ? types[at + 1] : request.getString("invoicetype"));
        record.set("zfbz", "0");
        String[][] head = {{"hjje", "invoiceamount"}, {"hjse", "totaltax"}, {"jshj", "totalamount"}, {"gfmc", "buyername"},
                {"gfsh", "buyertaxno"}, {"xfmc", "salername"}, {"xfsh", "salertaxno"}, {"ddh", "orderno"}, {"bz", "remark"}};
        for (String[] field : head) {
            record.set(field[0], data.containsKey(field[1]) ? data.get(field[1]) : request.get(field[1]));
        }
        String[][] line = {{"spmc", "goodsname"}, {"ggxh", "specification"}, {"dw", "unit"}, {"sl", "num"}, {"dj", "unitprice"},
                {"je", "amount"}, {"slv", "taxrate"}, {"se", "tax"}};
        for (Object one : request.getJSONArray("items")) {
            DynamicObject row = record.getDynamicObjectCollection("mx").addNew();
            for (String[] field : line) {
                row.set(field[0], ((JSONObject) one).get(field[1]));
            }
        }
        Store.save(new DynamicObject[]{record});
    }

    private static JSONObject answer(String errcode, String description, JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    /** The code and number that the next invoice of the request will get (none is taken). */
    public static JSONObject next(JSONObject request) {
        boolean allEle = InvoiceUtils.isAllEInvoice(request.getString("invoicetype")) || AllEleAuthHelper.isElePaper(request.getString("iselepaper"));
        String jqbh = request.getString("jqbh") == null ? "" : request.getString("jqbh");
        String code = allEle ? "" : String.format("%12s", jqbh.replaceAll("\\D", "")).replace(' ', '0');
        code = code.substring(code.length() - (allEle ? 0 : 12));
        long next = NUMBERS.getOrDefault(allEle ? request.getString("salertaxno") : code, 0L) + 1;
        JSONObject data = new JSONObject();
        data.put("invoicecode", code);
        data.put("invoiceno", allEle ? new SimpleDateFormat("yy").format(new Date()) + String.format("%018d", next) : String.format("%08d", next));
        return data;
    }
}
