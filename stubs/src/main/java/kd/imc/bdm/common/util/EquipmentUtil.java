/*
 * Replacement for the other module (kd.imc.bdm): an org's tax devices (bdm_tax_equipment: org,
 * equipmentno and the device's drawer, payee and reviewer).
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EquipmentUtil {

    /** Sets the form's device field to the org's first device, when the org has one. */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String field, long orgId, String invoiceType) {
        DynamicObject[] devices = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno", new QFilter("org", "=", orgId).toArray(), "equipmentno");
        if (devices.length > 0) {
            plugin.getModel().setValue(field, devices[0].getString("equipmentno"));
        }
    }

    public static DynamicObject getEquipmentDynamicObject(long orgId, Object equipmentNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno,drawer,payee,reviewer",
                new QFilter("org", "=", orgId).and("equipmentno", "=", equipmentNo).toArray());
    }
}
