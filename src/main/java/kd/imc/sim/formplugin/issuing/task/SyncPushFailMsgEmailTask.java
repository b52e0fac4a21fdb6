/*
 * A scheduled task that re-sends failed SMS and email pushes and then trims the failure log, all
 * under a distributed lock held by one run at a time. It first re-sends SMS records held by
 * pushstatus "6" once the invoice is outside its mute window. It then pages through failed records
 * from PushFailMsgEmailService, using the newest createtime seen so far as the cursor for the next
 * page. Last, it deletes records older than DATA_SAVE_MONTH months. A cache flag keyed by the
 * class name plus "run" is set at the start of every run and removed when the run ends.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.service.PushFailMsgEmailService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.helper.InvoiceMailTimingHelper;

/**
 * @description: 推送失败的短信邮件重推定时任务
 */

public class SyncPushFailMsgEmailTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncPushFailMsgEmailTask.class);
    /**
     * Serves as both the distributed lock name and the prefix of the running-flag cache key.
     */
    private static final String CLASS_NAME = SyncPushFailMsgEmailTask.class.getName();
    /**
     *  保留最近三个月记录
     */
    private static final int DATA_SAVE_MONTH = 3;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("【短信邮件失败任务】定时任务开始");
        try {
            try(DLock lock = DLock.create(CLASS_NAME)) {
                // The flag is written before tryLock, so it exists even while another node holds
                // the lock; the outer finally clears it on every exit path.
                CacheHelper.put(CLASS_NAME+"run",CLASS_NAME);
                // 同一时间只能一个执行 最长等1s
                if (lock.tryLock(1000)) {
                    // The mute-window retry runs before the paging loop, and only while the lock
                    // is held.
                    rePushMuteSms();
                    LOGGER.info("【短信邮件失败任务】推送失败邮件和短信开始");
                    // A null cursor asks the service for the first page.
                    Date lastCreate = null;
                    // Caps the run at 1001 pages; a null or empty page ends it sooner.
                    for (int i = 0; i <= 1000; i++) {
                        DynamicObject[] dynamicObjects = PushFailMsgEmailService.getNeedPushRecordArray(lastCreate);
                        if(dynamicObjects == null || dynamicObjects.length == 0){
                            break;
                        }
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            Date createtime = dynamicObject.getDate("createtime");
                            // Keeps lastCreate at the latest createtime seen; for example, a page
                            // with 10:00, 10:05 and 10:02 leaves 10:05 as the cursor for the next
                            // page.
                            if(lastCreate == null || (createtime != null && createtime.after(lastCreate)) )
                                lastCreate = createtime;
                            PushFailMsgEmailService.rePushMsgEmail(dynamicObject);
                        }
                    }
                    LOGGER.info("【短信邮件失败任务】推送失败邮件和短信结束，开始删除历史数据");
                    // Purging runs only after paging finishes and only when this run got the lock.
                    PushFailMsgEmailService.clearMoreDataByMonth(DATA_SAVE_MONTH);
                    LOGGER.info("【短信邮件失败任务】删除历史数据完成");
                    LOGGER.info("【短信邮件失败任务】定时任务结束");
                }
            }
        } finally {
            CacheHelper.remove(CLASS_NAME+"run");
        }

    }

    /**
     * 推送发票之前因为免打扰导致短信推送失败的记录
     */
    private void rePushMuteSms(){
        QFilter qFilter = new QFilter("pushstatus", "=", "6");
        // Loads at most 200 status-"6" timing records with all properties, newest createtime
        // first.
        DynamicObject[] smsMutes = BusinessDataServiceHelper.load(InvoiceMailTimingHelper.tabId, PropertieUtil.getAllPropertiesSplitByComma(InvoiceMailTimingHelper.tabId, false), qFilter.toArray(),"createtime desc",200);
        if (smsMutes.length>0){
            LOGGER.info("rePushMuteSms length:"+smsMutes.length);
            List<DynamicObject> invoiceList = new ArrayList<>();
            for (DynamicObject sms : smsMutes) {
                QFilter qFilter2 = new QFilter("invoiceno", "=", sms.getString("invoiceno"));
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), qFilter2.toArray());
                // Only invoices for which getMuteSMSTime returns false are queued for sending.
                if (!InvoiceMailTimingHelper.getMuteSMSTime(invoice)){
                    LOGGER.info("rePushMuteSms 不在免打扰时间段 "+sms.getString("invoiceno"));
                    invoiceList.add(invoice);
                }
            }
            if(invoiceList.size()>0){
                for (DynamicObject invoice : invoiceList) {
                    SendMsgEmailService.sendMultiMsgJson(invoice, invoice.getString("buyerphone"), null);
                    // After sending to the buyer phone, every timing record with this invoice
                    // number is deleted, not only the one that was loaded.
                    DeleteServiceHelper.delete(InvoiceMailTimingHelper.tabId, new QFilter("invoiceno", "=", invoice.getString("invoiceno")).toArray());
                }

            }
        }
    }
}
