/*
 * Replacement for the tax devices' paper printing (a device that can't be had): a print of an
 * invoice on a device's printer is answered as done ("0000") unless no printer is named, and kept
 * (printed()) for a run or a test.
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
}
