/*
 * Picks the handler for an auto task by asking six handlers, in a fixed order, whether they
 * support it.
 */
package kd.imc.sim.schedule.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.schedule.service.BusinessAutoHandle;
import kd.imc.sim.schedule.service.impl.InvoiceDataAutoSyncImpl;
import kd.imc.sim.schedule.service.impl.InvoicePurposeStatusAutoSyncImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoConfirmImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoDownloadImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoIssueImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillUpdateImpl;

/**
 * 自动任务处理器工厂：返回第一个支持该任务类型的处理器，都不支持时返回 null。
 * 每次新建处理器，处理器缓存的已授权组织只用于这一个任务。
 */
public class HandleBusinessFacotry {

    public static BusinessAutoHandle getIssueInvoice(DynamicObject autoTaskObj) {
        // Order matters when more than one handler supports the same task: the earlier entry in
        // this array wins. All six are built on every call even though at most one is returned.
        BusinessAutoHandle[] handles = {new RedConfirmBillAutoIssueImpl(), new RedConfirmBillUpdateImpl(),
                new RedConfirmBillAutoConfirmImpl(), new InvoiceDataAutoSyncImpl(),
                new InvoicePurposeStatusAutoSyncImpl(), new RedConfirmBillAutoDownloadImpl()};
        for (BusinessAutoHandle handle : handles) {
            if (handle.supportTask(autoTaskObj)) {
                return handle;
            }
        }
        return null;
    }
}
