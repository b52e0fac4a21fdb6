/*
 * Handles scheduled auto tasks of type "4" with a check-then-import flow. When the inherited
 * checkData passes, it calls the inherited saveImportTaskData with identity code "2"; otherwise it
 * only logs and returns.
 */
package kd.imc.sim.schedule.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.schedule.service.AbstractInvoiceSyncHandle;

/**发票勾选状态
 * 发票勾选状态同步
 */
public class InvoicePurposeStatusAutoSyncImpl extends AbstractInvoiceSyncHandle {

    private static final Log LOGGER = LogFactory.getLog(InvoicePurposeStatusAutoSyncImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        // A null or missing type gives false, since equals is called on the literal.
        return "4".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {


        //发票同步执行前检查
        boolean doTask = checkData(autoTaskObj);
        if(doTask){
            LOGGER.info("InvoicePurposeStatusAutoSyncImpl check success, continue");
        }else {
            LOGGER.info("InvoicePurposeStatusAutoSyncImpl check fail stop");
            // A failed check is only logged, not raised, so the scheduler sees a normal return
            // with no import done.
            return;
        }

        //发票同步时的操作人员身份标识与金税关联 "出票方或受票方身份(直连)",2购方
        saveImportTaskData(autoTaskObj, "2");
    }
}
