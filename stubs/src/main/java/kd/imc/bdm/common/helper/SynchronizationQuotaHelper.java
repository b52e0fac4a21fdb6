/*
 * Replacement for the other module (kd.imc.bdm): the issuing quota of a tax device must be
 * synchronized with the tax office before it issues (bdm_tax_equipment field quotasynced "1").
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SynchronizationQuotaHelper {

    /** Asks the user (box CLOSED_QUOTA_CONFIRM) to synchronize the device's quota when it is not. */
    public static void checkAndOpenSyncQuota(AbstractFormPlugin plugin, String taxNo, String equipmentNo) {
        DynamicObject equipment = StringUtils.isBlank(equipmentNo) || "null".equals(equipmentNo) ? null
                : EquipmentHelper.getEquipment(taxNo, equipmentNo);
        if (equipment != null && !"1".equals(equipment.getString("quotasynced"))) {
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("税控设备%s的额度未同步，是否立即同步？",
                    "SynchronizationQuotaHelper_0", "imc-bdm-common"), equipmentNo), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("CLOSED_QUOTA_CONFIRM", plugin));
        }
    }

    /** On Yes the device's quota is synchronized now. */
    public static void closedCallBack(MessageBoxClosedEvent event, AbstractFormPlugin plugin, String taxNo, String equipmentNo) {
        if (event.getResult() == MessageBoxResult.Yes) {
            sync(new QFilter("equipmentno", "=", equipmentNo).and("taxno", "=", taxNo));
            plugin.getView().showSuccessNotification(ResManager.loadKDString("额度同步成功", "SynchronizationQuotaHelper_1", "imc-bdm-common"));
        }
    }

    /** Synchronizes the quota of every device of the current organization. */
    public static void syncNowTaxQuotaNoByOrg() {
        sync(new QFilter("orgid", "=", RequestContext.get().getOrgId()));
    }

    private static void sync(QFilter filter) {
        DynamicObject[] devices = Store.find("bdm_tax_equipment", filter.toArray()).toArray(new DynamicObject[0]);
        for (DynamicObject device : devices) {
            device.set("quotasynced", "1");
        }
        SaveServiceHelper.update(devices);
    }
}
