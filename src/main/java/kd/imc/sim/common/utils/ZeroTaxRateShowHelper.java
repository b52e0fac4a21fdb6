/*
 * Sets the display text taxrateshow on detail rows whose tax rate is zero. It walks both the
 * grouped invoices and a flat item list in the given result map and changes the row maps in place.
 */
package kd.imc.sim.common.utils;

import java.util.List;
import java.util.Map;

/**
 * 零税率明细的显示：税率为零的明细按零税率标识（zerotaxmark）显示为免税、不征税、普通零税率或 0%
 */
public class ZeroTaxRateShowHelper {

    /** 处理结果（treatmentInvoiceList 按单据组的发票，或 items 明细）中零税率明细的显示税率 taxrateshow */
    @SuppressWarnings("unchecked")
    public static void dealProcessInvoiceAndItem(Map<String, Object> processMap) {
        Object invoiceList = processMap.get("treatmentInvoiceList");
        if (invoiceList instanceof Map) {
            for (Object invoices : ((Map<String, Object>) invoiceList).values()) {
                // Each group value is cast to a list of invoice maps, each with an items list; any
                // other shape throws ClassCastException.
                for (Object invoice : (List<Object>) invoices) {
                    dealItems((List<Object>) ((Map<String, Object>) invoice).get("items"));
                }
            }
        }
        if (processMap.get("items") instanceof List) {
            dealItems((List<Object>) processMap.get("items"));
        }
    }

    @SuppressWarnings("unchecked")
    private static void dealItems(List<Object> items) {
        for (Object one : items == null ? java.util.Collections.emptyList() : items) {
            Map<String, Object> item = (Map<String, Object>) one;
            Object rate = item.get("taxrate");
            // Rates are compared by value, so 0, 0.00 and "0" all count as zero. Rows with no rate
            // or a non-zero rate keep their text, and a non-numeric rate makes BigDecimal throw.
            if (rate == null || new java.math.BigDecimal(rate.toString()).signum() != 0) {
                continue;
            }
            String mark = item.get("zerotaxmark") == null ? "" : item.get("zerotaxmark").toString();
            item.put("taxrateshow", "1".equals(mark) ? "免税" : "2".equals(mark) ? "不征税" : "3".equals(mark) ? "普通零税率" : "0%");
        }
    }
}
