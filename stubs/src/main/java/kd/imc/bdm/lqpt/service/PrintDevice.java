/*
 * Replacement for the tax devices' paper printing (a device that can't be had), reached through
 * the device's component (kd.bos.host.TaxDevice.post): a print of an invoice on a device's printer
 * is answered as done ("0000") unless no printer is named, and kept (printed()) for a run or a test.
 */
package kd.imc.bdm.lqpt.service;

import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.dto.ComponentResponse;

public final class PrintDevice {

    private static final List<String> PRINTED = new ArrayList<>();

    private PrintDevice() {
    }

    public static synchronized ComponentResponse<String> print(String equipmentNo, String printer, String invoiceCode, String invoiceNo) {
        if (printer == null || printer.isEmpty()) {
            return new ComponentResponse<>("5001", "没有可用的打印机", null);
        }
        PRINTED.add(equipmentNo + "/" + printer + ": " + invoiceCode + "-" + invoiceNo);
        return new ComponentResponse<>("0000", "打印成功", invoiceCode + invoiceNo);
    }

    public static synchronized List<String> printed() {
        return new ArrayList<>(PRINTED);
    }

    /**
     * The printers of the device (field printers of its bdm_tax_equipment record, comma-separated):
     * errcode "0000" and their names, or "5002" when the device is not known (offline).
     */
    public static com.alibaba.fastjson.JSONObject printers(String equipmentNo) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> devices = kd.bos.host.Store.find("bdm_tax_equipment",
                new kd.bos.orm.query.QFilter("equipmentno", "=", equipmentNo).toArray());
        com.alibaba.fastjson.JSONObject answer = new com.alibaba.fastjson.JSONObject();
        answer.put("errcode", devices.isEmpty() ? "5002" : "0000");
        answer.put("description", devices.isEmpty() ? String.format("设备%s不在线", equipmentNo) : "成功");
        com.alibaba.fastjson.JSONArray names = new com.alibaba.fastjson.JSONArray();
        if (!devices.isEmpty()) {
            for (String name : devices.get(0).getString("printers").split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        answer.put("data", names);
        return answer;
    }
}
