/*
 * Handles the withdraw action on a list. It loads the sim_original_bill rows selected in the view,
 * deletes them by primary key, and shows a success notice with the count.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 单据回撤：所选单据退回上游业务系统，开票申请单删除
 */
public class OriginalBillWithdrawHelper {

    /** 回撤列表中所选的单据 */
    public static void notice2BusSys(AbstractListPlugin plugin) {
        // The cast requires the plugin's view to be a list view.
        Object[] pks = ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_original_bill"), Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        // The count shown is the number of bills loaded, not a figure returned by the delete.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("回撤成功%s条", "OriginalBillWithdrawHelper_0",
                "imc-sim-common"), bills.length));
    }
}
