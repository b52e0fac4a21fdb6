/*
 * Builds a copy of invoice items with the quantity and amount fields negated, for turning blue
 * items into red ones or back again.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 红字发票
 */
public class RedInvoiceUtil {

    /** 取反的数量和金额字段 */
    private static final List<String> NEGATED = Arrays.asList("num", "amount", "tax", "taxamount", "remainvalidnum", "remainvalidamount",
            "remainvalidtax", "fromamount", "fromtaxamount");

    /**
     * 明细的副本，数量和金额取反（蓝字转红字，或红字转蓝字），单价、税率等不变
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject bill, DynamicObjectCollection items, String entity) {
        // The new collection uses the source row type and belongs to the given bill; the source
        // items are left as they are.
        DynamicObjectCollection converted = new DynamicObjectCollection(items.getDynamicObjectType(), bill);
        for (DynamicObject item : items) {
            DynamicObject copy = item.copy();
            for (String field : NEGATED) {
                // Null fields stay null; e.g. num 2 becomes -2, and a second call restores 2.
                if (copy.get(field) != null) {
                    copy.set(field, copy.getBigDecimal(field).negate());
                }
            }
            // Clearing id makes the copies new rows when they are saved.
            copy.set("id", null);
            converted.add(copy);
        }
        return converted;
    }
}
