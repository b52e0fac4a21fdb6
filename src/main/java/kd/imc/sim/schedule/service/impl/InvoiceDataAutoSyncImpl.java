/*
 * Handles scheduled auto tasks of type "3". It runs the inherited checkData first, and only when
 * that returns true does it call the inherited saveImportTaskData with identity code "1"; a failed
 * check is logged and ends the task.
 */
package kd.imc.sim.schedule.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.schedule.service.AbstractInvoiceSyncHandle;

/**
 * 发票同步
 */
public class InvoiceDataAutoSyncImpl extends AbstractInvoiceSyncHandle {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDataAutoSyncImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        // A null or missing type gives false rather than throwing, because equals is called on the
        // literal.
        return "3".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {


        //发票同步执行前检查
        boolean doTask = checkData(autoTaskObj);
        if(doTask){
            LOGGER.info("InvoiceDataAutoSyncImpl check success, continue");
        }else {
            LOGGER.info("InvoiceDataAutoSyncImpl check fail stop");
            return;
        }
        //发票同步时的操作人员身份标识与金税关联 "出票方或受票方身份(直连)",1销方;2购方
        saveImportTaskData(autoTaskObj, "1");


    }
}
