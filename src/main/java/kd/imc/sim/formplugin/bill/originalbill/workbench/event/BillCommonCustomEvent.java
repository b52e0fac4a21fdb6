/*
 * Tells the user that several selected bills will be issued together as one invoice.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作台通用事件
 */
public class BillCommonCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 合并开票的多张单据预览前提示将合并为一张发票 */
    public void showMergeTips(AbstractFormPlugin plugin, boolean isMergeBill, DynamicObject[] bills) {
        // Nothing is shown for a single bill or when merging is off; bills must not be null.
        if (isMergeBill && bills.length > 1) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("所选%s张单据将合并开具", "BillCommonCustomEvent_0",
                    "imc-sim-formplugin"), bills.length));
        }
    }
}
