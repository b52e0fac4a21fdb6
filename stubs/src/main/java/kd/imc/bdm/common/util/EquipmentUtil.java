/*
 * Replacement for the other module (kd.imc.bdm): device fields on a form.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EquipmentUtil {

    /** Fills the terminal field from the seller's device and shows it when the device has one. */
    public static void showTerminalNo(AbstractFormPlugin plugin, String equipmentNo, String salerTaxNo, String field, boolean lock) {
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_equipment", "terminalno",
                new QFilter("number", "=", equipmentNo).and("taxno", "=", salerTaxNo).toArray());
        String terminalNo = equipment == null ? "" : equipment.getString("terminalno");
        plugin.getModel().setValue(field, terminalNo);
        plugin.getView().setVisible(!terminalNo.isEmpty(), field);
        plugin.getView().setEnable(!lock, field);
    }
}
