/*
 * Decides which red-confirmation mail push records are due at the current time point and sends the
 * collected mails. execute takes a cluster lock, works out the whole-hour time point, calls
 * RedConfirmBillMailHelper.getRedConfirmBill, and then calls sendRedConfirmBillMail. That method
 * checks every push record against its pushtimes options and raises the matching counters in
 * memory. It groups the due records into sendMap through buildSendMap and passes the map to
 * sendMailMethod once at the end.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

/**
 * 红字确认单推送邮件任务
 */
public class RedConfirmMailPushTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(RedConfirmMailPushTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The lock name is the one MatchBillAsyncTask uses, so the two jobs exclude each other:
        // whichever finds the lock held for one second skips its run.
        try (DLock lock = DLock.create(MatchBillAsyncTask.class.getName())) {
            if (!lock.tryLock(1000)) {
                return;
            }
            try {
                // Every date and hour comparison below uses this one value, so all records in the
                // run are judged against the same instant.
                Date date = DateUtils.getAWholeHour(null);
                LOGGER.info(String.format("红字确认单推送邮件本次时间点[%s]", date));
                //发送所有当前需要推送的邮件
                RedConfirmBillMailHelper.getRedConfirmBill();
                sendRedConfirmBillMail(date);
            } catch (Exception e) {
                // Only the message is logged and the run ends; try-with-resources still releases
                // the lock.
                LOGGER.error(String.format("红字确认单邮件推送定时任务失败，失败原因[%s]", e.getMessage()));
            }
        }
    }

    private void sendRedConfirmBillMail(Date pushDate) {
        try {
            //红字确认单邮件推送记录
            DynamicObject[] pushRecords = BusinessDataServiceHelper.load("sim_confirm_mail_record", PropertieUtil.getAllPropertiesSplitByComma("sim_confirm_mail_record"),
                new QFilter("1", QCP.equals, 1).toArray());
            //待发送的邮件
            Map<String, List<DynamicObject>> sendMap = Maps.newHashMapWithExpectedSize(0);
            //推送邮件
            for (DynamicObject pushRecord : pushRecords) {
                // Each record is checked in its own try, so a bad record, such as one with a
                // non-numeric pushtimecustom, is logged and skipped without stopping the others.
                try {
                    boolean needSend = false;
                    //上传日期
                    Date uploadDate = pushRecord.getDate("uploaddate");
                    boolean pushOneOrTwo = DateUtils.getHourTimeDiff(pushDate, uploadDate, 60);
                    String pushTimes = pushRecord.getString("pushtimes");
                    // pushtimes holds option codes wrapped in commas, so ",0," matches code 0 but
                    // not 10. Code 0 sends records uploaded two days before and code 1 those
                    // uploaded one day before, each only when pushOneOrTwo holds and its own
                    // counter is still 0.
                    if (pushOneOrTwo && pushTimes.contains(",0,") && pushRecord.getInt("onedaypush") == 0
                        && DateUtils.compare(DateUtils.addDay(pushDate, -2), uploadDate) == 0) {
                        //推送前天上传的
                        pushRecord.set("onedaypush", pushRecord.getInt("onedaypush") + 1);
                        needSend = true;
                    }
                    if (pushOneOrTwo && pushTimes.contains(",1,") && pushRecord.getInt("twodaypush") == 0
                        && DateUtils.compare(DateUtils.addDay(pushDate, -1), uploadDate) == 0) {
                        //推送昨天上传的
                        pushRecord.set("twodaypush", pushRecord.getInt("twodaypush") + 1);
                        needSend = true;
                    }
                    // Code 2 sends once, guarded by pushimm being 0.
                    if (pushTimes.contains(",2,") && pushRecord.getInt("pushimm") == 0) {
                        //立即推送当天上传的
                        pushRecord.set("pushimm", pushRecord.getInt("pushimm") + 1);
                        needSend = true;
                    }
                    // Code 3 has no counter check: it sends on every run whose hour equals
                    // pushtimecustom, so "9" matches a 09:00 time point.
                    if (pushTimes.contains(",3,")) {
                        //自定义时间推送当天上传的
                        String customTime = pushRecord.getString("pushtimecustom");
                        if (StringUtils.isNotEmpty(customTime)) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(pushDate);
                            if (Integer.parseInt(customTime) == calendar.get(Calendar.HOUR_OF_DAY)) {
                                pushRecord.set("pushcustom", pushRecord.getInt("pushcustom") + 1);
                                needSend = true;
                            }
                        }
                    }
                    // A record that passes several checks still goes into sendMap only once here,
                    // and its counters change only on the in-memory object.
                    if (needSend) {
                        RedConfirmBillMailHelper.buildSendMap(pushRecord, sendMap);
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("红字确认单推送报错[%s], 推送记录[%s]", e.getMessage(), SerializationUtils.toJsonString(pushRecord)));
                }
            }
            //发送邮件
            RedConfirmBillMailHelper.sendMailMethod(sendMap);
        } catch (Exception e) {
            LOGGER.error(String.format("红字确认单推送报错[%s]", e.getMessage()));
        }
    }
}
