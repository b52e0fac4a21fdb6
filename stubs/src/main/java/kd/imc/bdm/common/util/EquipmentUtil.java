/*
 * Replacement for the other module (kd.imc.bdm): an org's tax devices (bdm_tax_equipment: org,
 * equipmentno and the device's drawer, payee and reviewer).
 */
package kd.imc.bdm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;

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

    /** The organization's devices in use. */
    public static DynamicObject[] getEquipmentByOrgId(long orgId) {
        List<DynamicObject> found = Store.find("bdm_tax_equipment", new QFilter("orgid", "=", orgId).and("enable", "=", "1").toArray());
        return found.toArray(new DynamicObject[0]);
    }

    /**
     * A new bill takes the seller's device when the seller has exactly one in use; then its terminal
     * is shown.
     */
    public static void initEquipmentAndTerminal(AbstractFormPlugin plugin, long orgId, String taxNo, String equipmentField,
                                                String terminalField, boolean isNew) {
        Object current = plugin.getModel().getValue(equipmentField);
        if (isNew && StringUtils.isBlank(current) && StringUtils.isNotBlank(taxNo)) {
            List<DynamicObject> devices = Store.find("bdm_tax_equipment", new QFilter("taxno", "=", taxNo).and("enable", "=", "1").toArray());
            if (devices.size() == 1) {
                plugin.getModel().setValue(equipmentField, devices.get(0).getString("equipmentno"));
                current = devices.get(0).getString("equipmentno");
            }
        }
        if (StringUtils.isNotBlank(current)) {
            showTerminalNo(plugin, current.toString(), taxNo, terminalField, isNew);
        }
    }

    /** Shows the terminal field when the device has terminals and fills in the first one when it is empty. */
    public static void showTerminalNo(AbstractFormPlugin plugin, String equipmentNo, String taxNo, String terminalField, boolean isNew) {
        DynamicObject equipment = StringUtils.isBlank(equipmentNo) ? null : EquipmentHelper.getEquipment(taxNo, equipmentNo);
        String terminals = equipment == null ? "" : equipment.getString("terminalno");
        plugin.getView().setVisible(!terminals.isEmpty(), terminalField);
        if (!terminals.isEmpty() && StringUtils.isBlank(plugin.getModel().getValue(terminalField))) {
            plugin.getModel().setValue(terminalField, terminals.split(",")[0]);
        }
    }

    /** The org's default tax device (isdefault), or null. */
    public static DynamicObject getDefaultDev(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno,equipmentname",
                new QFilter("org", "=", orgId).and("isdefault", "=", true).toArray());
    }

    /** The equipment number of the org's default device, or "". */
    public static String getDefaultDevNoByOrg(long orgId) {
        DynamicObject device = getDefaultDev(orgId);
        return device == null ? "" : device.getString("equipmentno");
    }

    /** The device field offers the org's devices and takes the given one when it is empty. */
    public static void bindDefaultDev(AbstractFormPlugin plugin, String field, long orgId, String defaultDevNo) {
        java.util.Map<String, String> devices = new java.util.LinkedHashMap<>();
        for (DynamicObject device : BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,equipmentname", new QFilter("org", "=", orgId).toArray())) {
            devices.put(device.getString("equipmentno"), device.getString("equipmentname"));
        }
        ViewUtil.setDropDownViewData(plugin, field, devices);
        if (StringUtils.isBlank(plugin.getModel().getValue(field)) && StringUtils.isNotBlank(defaultDevNo)) {
            plugin.getModel().setValue(field, defaultDevNo);
        }
    }

    /** The form's device field takes the org's device in use when it has exactly one, else stays for the user to choose. */
    public static void bindDevNoByOrgNotDefault(AbstractFormPlugin plugin, long orgId, String field, String invoiceType) {
        DynamicObject[] devices = getEquipmentByOrgId(orgId);
        if (devices.length == 1) {
            plugin.getModel().setValue(field, devices[0].getString("equipmentno"));
        }
    }
}
