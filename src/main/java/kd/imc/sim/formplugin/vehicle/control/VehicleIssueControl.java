/*
 * Loads the list's selected rows by primary key as full vehicle-invoice objects, so that the org
 * permission check can read each invoice's org.
 */
package kd.imc.sim.formplugin.vehicle.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;

/**
 * 机动车发票开具相关控制
 */
public class VehicleIssueControl {

    /**
     * 当前用户须有列表所选每张发票所属组织的该权限，否则抛出业务异常
     */
    public static void checkSelectedRowsPermission(AbstractListPlugin plugin, ImcPermItemEnum item) {
        // The entity type is taken from the metadata cache, so the load returns objects of that
        // type for exactly the selected keys.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(plugin.getSelectedRows().getPrimaryKeyValues(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(plugin, item, invoices);
    }
}
