/*
 * Replacement for the tax devices (servers that can't be had): the invoices that each device
 * issued are records of the store's table taxdevice_invoice, in the devices' own fields (jqbh the
 * device number, fpdm, fphm, kprq yyyyMMddHHmmss, kpzl the type, zfbz invalid flag, hjje, hjse,
 * jshj, gfmc, gfsh, xfmc, xfsh, ddh, bz, mx the lines with spmc, ggxh, dw, sl, dj, je, slv, se). A
 * data file fills it. It answers the batch query (czlx 38, a page of ymxh and mysl) and the taxdisk
 * information (czlx 1: the next blank vehicle invoice's code and number of a device of
 * bdm_tax_equipment, as issuing would give them; another device is offline), the red info
 * download (czlx redinfo: the tax platform's red info tables, kd.imc.bdm.lqpt.service.TaxPlatform.redInfos,
 * on the conditions of sjd), the print of an invoice and the list of printers (czlx print and
 * printers: the paper printing replacement kd.imc.bdm.lqpt.service.PrintDevice), and keeps every
 * request (requests()).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.service.PrintDevice;
import kd.imc.bdm.lqpt.service.TaxPlatform;

public final class TaxDevice {

    public static final String INVOICES = "taxdevice_invoice";
    private static final List<JSONObject> REQUESTS = new CopyOnWriteArrayList<>();

    private TaxDevice() {
    }

    public static List<JSONObject> requests() {
        return REQUESTS;
    }

    /** The request sent to the device whose number ends the url. */
    public static JSONObject post(String url, JSONObject request) {
        REQUESTS.add(request);
        String equipmentNo = url.substring(url.lastIndexOf('/') + 1);
        JSONObject answer = new JSONObject(true);
        if ("1".equals(request.getString("czlx"))) {
            return taxDisk(equipmentNo, answer);
        }
        String czlx = request.getString("czlx");
        JSONObject sjd = request.getJSONObject("sjd");
        if (ComponentInterfaceTypeEnum.DOWNLOADREDINFO.getCzlx().equals(czlx)) {
            return TaxPlatform.redInfos(sjd.getString("salertaxno"), sjd.getString("applytime_start"), sjd.getString("applytime_end"),
                    sjd.getString("buyertaxno"), sjd.getString("infocode"), sjd.getString("invoicetype"));
        }
        if (ComponentInterfaceTypeEnum.PRINTINVOICE.getCzlx().equals(czlx)) {
            ComponentResponse<String> printed = PrintDevice.print(equipmentNo, sjd.getString("printer_name"), sjd.getString("fpdm"), sjd.getString("fphm"));
            answer.put("errcode", printed.getErrcode());
            answer.put("description", printed.getDescription());
            answer.put("sjd", printed.getData());
            return answer;
        }
        if (ComponentInterfaceTypeEnum.GETPRINTERS.getCzlx().equals(czlx)) {
            return PrintDevice.printers(equipmentNo);
        }
        if (!"38".equals(request.getString("czlx"))) {
            answer.put("errcode", "1002");
            answer.put("description", "不支持的操作类型" + request.getString("czlx"));
            return answer;
        }
        JSONObject query = request.getJSONObject("sjd");
        List<JSONObject> found = invoices(equipmentNo, query.getString("kpzl"),
                DateUtils.stringToDate(query.getString("kssj"), "yyyyMMdd"), DateUtils.stringToDate(query.getString("jzsj"), "yyyyMMdd"));
        if (found == null) {
            answer.put("errcode", "1001");
            answer.put("description", "设备" + equipmentNo + "不存在");
            return answer;
        }
        int size = Math.max(query.getIntValue("mysl"), 1);
        int from = Math.min(found.size(), query.getIntValue("ymxh") * size);
        JSONObject data = new JSONObject(true);
        data.put("zjsl", found.size());
        data.put("fpjh", new JSONArray(new ArrayList<>(found.subList(from, Math.min(found.size(), from + size)))));
        answer.put("errcode", "0000");
        answer.put("description", "成功");
        answer.put("sjd", data);
        return answer;
    }

    /**
     * The device's invoices of the type (all for an empty one) issued between the days (both
     * included); null when the device issued none at all (an unknown device).
     */
    private static List<JSONObject> invoices(String equipmentNo, String type, Date start, Date end) {
        List<JSONObject> found = new ArrayList<>();
        boolean known = false;
        for (DynamicObject record : Store.find(INVOICES, null)) {
            if (!equipmentNo.equals(record.getString("jqbh"))) {
                continue;
            }
            known = true;
            Date day = DateUtils.stringToDate(record.getString("kprq").substring(0, 8), "yyyyMMdd");
            if ((type == null || type.isEmpty() || type.equals(record.getString("kpzl")))
                    && (start == null || !day.before(start)) && (end == null || !day.after(end))) {
                found.add(new JSONObject((Map<String, Object>) Json.toJson(record)));
            }
        }
        return known ? found : null;
    }

    private static JSONObject taxDisk(String equipmentNo, JSONObject answer) {
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("bdm_tax_equipment", new kd.bos.orm.query.QFilter("equipmentno", "=", equipmentNo).toArray())) {
            answer.put("errcode", "5002");
            answer.put("description", String.format("设备%s不在线", equipmentNo));
            return answer;
        }
        JSONObject next = new JSONObject();
        next.put("jqbh", equipmentNo);
        next.put("invoicetype", "005");
        JSONObject number = kd.imc.bdm.common.helper.IssueServiceHelper.next(next);
        JSONObject data = new JSONObject(true);
        data.put("jdcfpdm", number.getString("invoicecode"));
        data.put("jdcfphm", number.getString("invoiceno"));
        answer.put("errcode", "0000");
        answer.put("description", "成功");
        answer.put("sjd", data);
        return answer;
    }
}
