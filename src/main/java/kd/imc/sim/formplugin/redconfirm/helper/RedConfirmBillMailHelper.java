/*
 * Sends reminder e-mails for red confirmation bills that wait for the other party's confirmation.
 * createPushRecord checks the bill's status and its org's mail setting, then saves a push record
 * that copies the addresses and push times. buildSendMap files records under each address, and
 * sendMailMethod sends one mail per address before saving the touched records once.
 * deletePushRecord removes records whose bills no longer wait, and getRedConfirmBill fills in
 * records for waiting bills that have none.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;

/**
 * 红字确认单待确认邮件提醒：按组织的邮件设置（sim_confirm_mail_setting：org 组织、email 收件地址（逗号分隔）、
 * pushtimes 推送时点（,0, 前天上传的，,1, 昨天上传的，,2, 立即，,3, 每天 pushtimecustom 点））为待对方确认（02、03）的确认单
 * 生成推送记录（sim_confirm_mail_record），按收件地址汇总发送
 */
public class RedConfirmBillMailHelper {

    private static final String PUSH_RECORD = "sim_confirm_mail_record";
    private static final String MAIL_SETTING = "sim_confirm_mail_setting";

    /**
     * 删除推送记录（redconfirmbill 为红字确认单）：传入确认单时删除这些确认单的记录；
     * 传 null 时删除确认单已不存在或已不再待对方确认（02、03 以外）的记录
     */
    public static void deletePushRecord(List<Object> redConfirmPks) {
        if (redConfirmPks != null) {
            // Records are deleted by bill id, whatever the bill's current status.
            DeleteServiceHelper.delete(PUSH_RECORD, new QFilter("redconfirmbill", "in", redConfirmPks).toArray());
            return;
        }
        // Ids of bills still in status 02 or 03; every record pointing elsewhere, including at
        // deleted bills, is removed next.
        List<Object> waiting = QueryServiceHelper.query("sim_red_confirm_bill", "id",
                new QFilter("confirmstatus", "in", new String[]{"02", "03"}).toArray())
                .stream().map(o -> o.get("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete(PUSH_RECORD, new QFilter("redconfirmbill", "not in", waiting).toArray());
    }

    /**
     * 上传后：待对方确认的确认单生成推送记录，设置为立即推送时马上发送
     */
    public static void sendEmailImm(DynamicObject redConfirm) {
        DynamicObject record = createPushRecord(redConfirm);
        // Push time codes are stored wrapped in commas, so contains(",2,") matches code 2 exactly
        // and not, for example, 12.
        if (record != null && record.getString("pushtimes").contains(",2,")) {
            // The increment stays in memory here and is persisted by the save at the end of
            // sendMailMethod.
            record.set("pushimm", record.getInt("pushimm") + 1);
            Map<String, List<DynamicObject>> sendMap = new java.util.HashMap<>();
            buildSendMap(record, sendMap);
            sendMailMethod(sendMap);
        }
    }

    /**
     * 为尚无推送记录的待对方确认的确认单生成推送记录
     */
    public static void getRedConfirmBill() {
        // Bills that already have a record are excluded, so repeated runs do not create duplicate
        // records.
        List<Object> recorded = QueryServiceHelper.query(PUSH_RECORD, "redconfirmbill", null)
                .stream().map(o -> o.get("redconfirmbill")).collect(Collectors.toList());
        for (DynamicObject redConfirm : BusinessDataServiceHelper.load("sim_red_confirm_bill", "id,org,confirmstatus,uploaddate",
                new QFilter("confirmstatus", "in", new String[]{"02", "03"}).and("id", "not in", recorded).toArray())) {
            createPushRecord(redConfirm);
        }
    }

    /**
     * 推送记录按设置的收件地址归集
     */
    public static void buildSendMap(DynamicObject pushRecord, Map<String, List<DynamicObject>> sendMap) {
        // Addresses may be separated by ASCII or full-width commas and semicolons. Blank parts are
        // dropped, and one record can be filed under several addresses.
        for (String address : pushRecord.getString("email").split("[,;，；]")) {
            if (StringUtils.isNotBlank(address)) {
                sendMap.computeIfAbsent(address.trim(), k -> new ArrayList<>()).add(pushRecord);
            }
        }
    }

    /**
     * 每个收件地址一封邮件，列出其待确认的红字确认单；推送记录保存推送次数
     */
    public static void sendMailMethod(Map<String, List<DynamicObject>> sendMap) {
        // Keyed by primary key, so a record listed under several addresses is saved only once.
        Map<Object, DynamicObject> records = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entry : sendMap.entrySet()) {
            StringBuilder body = new StringBuilder("红字确认单编号,销方,购方,金额,税额,确认状态\n");
            for (DynamicObject record : entry.getValue()) {
                DynamicObject redConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill",
                        "number,salername,buyername,invoiceamount,totaltax,confirmstatus", new QFilter("id", "=", record.get("redconfirmbill")).toArray());
                // A bill that no longer exists adds no body line, but its record is still saved.
                if (redConfirm != null) {
                    body.append(String.join(",", redConfirm.getString("number"), redConfirm.getString("salername"), redConfirm.getString("buyername"),
                            redConfirm.getBigDecimal("invoiceamount").toPlainString(), redConfirm.getBigDecimal("totaltax").toPlainString(),
                            redConfirm.getString("confirmstatus"))).append('\n');
                }
                records.put(record.getPkValue(), record);
            }
            SendMsgEmailService.sendEmailBySelf(body.toString(), entry.getKey(), null, String.format("您有%d张红字确认单待确认", entry.getValue().size()));
        }
        // All records are saved in one call after every mail is sent.
        SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
    }

    private static DynamicObject createPushRecord(DynamicObject redConfirm) {
        String status = redConfirm.getString("confirmstatus");
        if (!"02".equals(status) && !"03".equals(status)) {
            return null;
        }
        DynamicObject setting = QueryServiceHelper.queryOne(MAIL_SETTING, "email,pushtimes,pushtimecustom",
                new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("org"))).toArray());
        // Without a setting or with a blank address list, no record is created and the caller gets
        // null.
        if (setting == null || StringUtils.isBlank(setting.getString("email"))) {
            return null;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(PUSH_RECORD);
        record.set("redconfirmbill", redConfirm.getPkValue());
        // A bill without an upload date is recorded with the current time.
        record.set("uploaddate", redConfirm.getDate("uploaddate") == null ? new Date() : redConfirm.getDate("uploaddate"));
        record.set("email", setting.getString("email"));
        record.set("pushtimes", setting.getString("pushtimes"));
        record.set("pushtimecustom", setting.getString("pushtimecustom"));
        // Saved at once, so getRedConfirmBill will not create a second record for this bill.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
