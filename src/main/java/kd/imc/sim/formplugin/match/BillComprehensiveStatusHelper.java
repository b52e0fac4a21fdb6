/*
 * Derives the comprehensive status of source bills from their match bill and writes it, together
 * with the match status. The status depends only on the match bill, so every linked bill gets the
 * same value. The saving variant first finds the bills through sim_matchbill_relation.
 */
package kd.imc.sim.formplugin.match;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/**
 * 负数原始单据的综合状态，随其匹配单而定：
 * 01 待处理（未匹配或匹配失败）、05 已匹配待红冲、06 部分红冲、09 已完成（全部红冲）
 */
public class BillComprehensiveStatusHelper {

    /** 定综合状态要读的匹配单字段 */
    public static final String SELECT_FIELD = "id,matchstatus,matchtarget,pushdownstatus,sim_original_bill_item.subentryentity.infocode";

    /**
     * 按匹配单设置其原始单据的综合状态
     */
    public void setBillsComprehensiveStatusByMatchBill(DynamicObject matchBill, DynamicObject[] bills) {
        // The status is computed once and applied to all given bills; nothing is saved here.
        String status = getComprehensiveStatus(matchBill);
        for (DynamicObject bill : bills) {
            bill.set("comprehensivestatus", status);
        }
    }

    /**
     * 按匹配单设置并保存其关联（sim_matchbill_relation）的原始单据的综合状态与匹配状态
     */
    public void setBillComprehensiveStatusByMatchBill(DynamicObject matchBill) {
        // Relation rows with the match bill as target give the source bill ids.
        Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load("sim_matchbill_relation", "sbillid",
                new QFilter("tbillid", "=", matchBill.getPkValue()).toArray())).map(r -> r.get("sbillid")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "comprehensivestatus,matchstatus",
                new QFilter("id", "in", billIds).toArray());
        setBillsComprehensiveStatusByMatchBill(matchBill, bills);
        // The match status is copied after the comprehensive status, then both are saved in one
        // update.
        Arrays.stream(bills).forEach(bill -> bill.set("matchstatus", matchBill.getString("matchstatus")));
        ImcSaveServiceHelper.update(bills);
    }

    private String getComprehensiveStatus(DynamicObject matchBill) {
        String matchStatus = matchBill.getString("matchstatus");
        // Any match status other than full or partial success, including null, gives 01.
        if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)
                && !MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
            return "01";
        }
        String pushStatus = matchBill.getString("pushdownstatus");
        // E.g. success with pushdownstatus 1 gives 06; any value other than 1 or 2 gives 05.
        return "2".equals(pushStatus) ? "09" : "1".equals(pushStatus) ? "06" : "05";
    }
}
