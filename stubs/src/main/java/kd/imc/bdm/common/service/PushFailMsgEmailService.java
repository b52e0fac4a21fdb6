/*
 * Replacement for the other module (kd.imc.bdm): records of mails and SMS whose push failed
 * (bdm_push_fail_msg_email: createtime, pushtype sms or email, receiver, invoiceno, times,
 * failreason), sent again through SendMsgEmailService.
 */
package kd.imc.bdm.common.service;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.SendMsgEmailService;

public class PushFailMsgEmailService {

    public static final String ENTITY = "bdm_push_fail_msg_email";

    /** The next 100 records made after the date (all when none), oldest first. */
    public static DynamicObject[] getNeedPushRecordArray(Date lastCreate) {
        QFilter filter = lastCreate == null ? null : new QFilter("createtime", ">", lastCreate);
        return BusinessDataServiceHelper.load(ENTITY, "*", filter == null ? null : filter.toArray(), "createtime", 100);
    }

    /** Sends the record's mail or SMS again: a sent one is dropped, a refused one counts the try. */
    public static void rePushMsgEmail(DynamicObject record) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "*",
                new QFilter("invoiceno", "=", record.getString("invoiceno")).toArray());
        boolean sms = "sms".equals(record.getString("pushtype"));
        JSONObject answer = invoice == null ? null : SendMsgEmailService.sendMultiMsgJson(invoice,
                sms ? record.getString("receiver") : null, sms ? null : record.getString("receiver"));
        if (answer != null && "1".equals(answer.getString("pushStatus"))) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", record.getPkValue()).toArray());
        } else {
            record.set("times", record.getInt("times") + 1);
            record.set("failreason", answer == null ? "发票不存在" : answer.getString(sms ? "phoneErrorMsg" : "emailErrorMsg"));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /** Drops the records made more than the months ago. */
    public static void clearMoreDataByMonth(int months) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("createtime", "<", DateUtils.addMonth(new Date(), -months)).toArray());
    }
}
