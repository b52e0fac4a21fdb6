/*
 * Sends invoice notices to the buyer by email and SMS, holding back SMS during a configured quiet
 * window. sendSmsOrEmail picks the channels from the push strategy and asks getMuteSMSTime whether
 * the current time falls in the window. If it does, it saves a deferred record in
 * sim_invoice_push_timing and drops the phone from this send, while the email still goes out. The
 * invoice's push status is then set from the send result and saved.
 */
package kd.imc.sim.common.helper;

import java.time.LocalTime;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票短信邮件定时推送：免打扰时段（配置 sim_push_timing.mute_start / mute_end，HH:mm）内的短信不发送，
 * 记入本表（推送状态 6），由推送失败的短信邮件重推任务在时段外补发
 */
public class InvoiceMailTimingHelper {

    /** 暂缓推送的短信记录 */
    public static final String tabId = "sim_invoice_push_timing";

    /** 暂缓推送状态 */
    public static final String MUTE_STATUS = "6";

    /**
     * 当前是否处于短信免打扰时段；未配置时段时不免打扰，时段可跨零点（如 22:00-08:00）
     */
    public static boolean getMuteSMSTime(DynamicObject invoice) {
        String start = ImcConfigUtil.getValue("sim_push_timing", "mute_start");
        String end = ImcConfigUtil.getValue("sim_push_timing", "mute_end");
        // A null invoice also counts as not muted.
        if (invoice == null || StringUtils.isBlank(start) || StringUtils.isBlank(end)) {
            return false;
        }
        LocalTime now = LocalTime.now();
        // LocalTime.parse accepts HH:mm or HH:mm:ss; any other text throws DateTimeParseException.
        LocalTime from = LocalTime.parse(start.trim());
        LocalTime to = LocalTime.parse(end.trim());
        // The start is inclusive and the end exclusive. For 08:00-20:00, 08:00 is muted and 20:00
        // is not; for 22:00-08:00, times from 22:00 on or before 08:00 are muted. Equal start and
        // end take the second branch and mute the whole day.
        return from.isBefore(to) ? !now.isBefore(from) && now.isBefore(to) : !now.isBefore(from) || now.isBefore(to);
    }

    /**
     * 按推送策略给购方发邮件和短信（策略 pushtype 含 email / sms 时只走所含方式，无策略时两种都发）；
     * 免打扰时段内的短信记入暂缓表。发票的推送状态按结果置为成功或失败并保存
     */
    public static void sendSmsOrEmail(DynamicObject invoice, DynamicObject pushMailStrategy) {
        String pushType = pushMailStrategy == null ? "" : pushMailStrategy.getString("pushtype");
        // pushtype is matched by substring, so a value that names both channels sends both.
        String email = pushType.isEmpty() || pushType.contains("email") ? invoice.getString("buyeremail") : null;
        String phone = pushType.isEmpty() || pushType.contains("sms") ? invoice.getString("buyerphone") : null;
        if (StringUtils.isNotBlank(phone) && getMuteSMSTime(invoice)) {
            DynamicObject mute = BusinessDataServiceHelper.newDynamicObject(tabId);
            mute.set("invoiceno", invoice.getString("invoiceno"));
            mute.set("phone", phone);
            mute.set("pushstatus", MUTE_STATUS);
            mute.set("createtime", new Date());
            ImcSaveServiceHelper.save(new DynamicObject[]{mute});
            // Clearing phone keeps the SMS out of this send, so only the email goes out now.
            phone = null;
        }
        // The send counts as successful only when the service returns pushStatus "1".
        boolean sent = "1".equals(SendMsgEmailService.sendMultiMsgJson(invoice, phone, email).getString("pushStatus"));
        invoice.set("pushstatus", sent ? PushStatusEnum.success.getCode() : PushStatusEnum.failed.getCode());
        ImcSaveServiceHelper.update(new DynamicObject[]{invoice});
    }
}
