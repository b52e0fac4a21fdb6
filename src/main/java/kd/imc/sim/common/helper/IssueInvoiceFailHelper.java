/*
 * Decides whether a failed invoice issue should be queued for automatic reissue and, if so, writes
 * one record per order number. The org's row in sim_auto_issue_config supplies a comma-wrapped
 * list of enabled reason codes. ImcConfigUtil supplies the code-to-description pairs. The first
 * enabled code whose description appears in the error message is stored. A repeated failure for
 * the same orderno updates the existing row instead of adding a new one.
 */
package kd.imc.sim.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票失败记录：失败原因属于发票组织配置的可重开原因（sim_auto_issue_config）时，记入自动重开表（sim_fail_auto_issue），
 * 由失败自动重开任务重新提交
 */
public class IssueInvoiceFailHelper {

    /**
     * 可重开原因的编码与描述来自配置类型 sim_auto_issue_config（编码=描述），组织配置的原因为 ",A01,A03," 形式；
     * 失败信息含某个配置原因的描述时记录（同一流水号只留一条，刷新创建日期与原因），否则不记录。
     */
    public static void createFailAutoIssueRecord(DynamicObject invoice, String errorMsg, String errorCode) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
        DynamicObject config = QueryServiceHelper.queryOne("sim_auto_issue_config", "reason",
                new QFilter("useorg", "=", orgId).toArray());
        // Without a config row or a non-blank message there is nothing to match, so no record is
        // written and the contains checks below never see a null message.
        if (config == null || StringUtils.isBlank(errorMsg)) {
            return;
        }
        String reasonKey = null;
        Map<String, String> reasons = ImcConfigUtil.getValue("sim_auto_issue_config");
        for (Map.Entry<String, String> reason : reasons.entrySet()) {
            // The key is wrapped in commas so only whole codes match. For example, with reason
            // ",A01,A03," the key A03 is searched as ",A03,", while a key A0 would not match. When
            // several codes match, the one reached first in the map's iteration is kept.
            if (config.getString("reason").contains("," + reason.getKey() + ",") && errorMsg.contains(reason.getValue())) {
                reasonKey = reason.getKey();
                break;
            }
        }
        if (reasonKey == null) {
            return;
        }
        // The lookup is by order number alone, so orgid is only written when the record is new.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sim_fail_auto_issue", "id,createdate,reason,errorcode,errormsg",
                new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("sim_fail_auto_issue");
            record.set("orderno", invoice.getString("orderno"));
            record.set("orgid", orgId);
        }
        // The create date is refreshed on every matching failure.
        record.set("createdate", new Date());
        record.set("reason", reasonKey);
        record.set("errorcode", errorCode);
        // The message is cut to 200 by the GBK-aware helper before storing.
        record.set("errormsg", GBKUtils.cutGBKString(errorMsg, 200));
        ImcSaveServiceHelper.save(record);
    }
}
