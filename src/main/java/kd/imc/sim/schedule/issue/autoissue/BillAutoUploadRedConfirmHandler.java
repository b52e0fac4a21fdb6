/*
 * Extends red-confirmation creation by submitting each newly built confirmation whose upload
 * status is not "1". The ones whose submit returns null are emailed and assigned. Info codes are
 * then written back to the match bills, and the source bills' comprehensive status is refreshed.
 * Only confirmations already at "1", or submitted with a null result, are returned for the next
 * step.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

public class BillAutoUploadRedConfirmHandler extends BillAutoCreateRedConfirmHandler {

    private static final Log LOGGER = LogFactory.getLog(BillAutoUploadRedConfirmHandler.class);

    @Override
    public List<DynamicObject> execute(List<DynamicObject> bills) {
        List<DynamicObject>  redConfirms = super.execute(bills);
        List<DynamicObject> assignRedConfirm = new ArrayList<>(redConfirms.size());
        List<DynamicObject> nextRedConfirmList = new ArrayList<>(redConfirms.size());
        for (DynamicObject redConfirm : redConfirms) {
            // A confirmation whose submit returns a non-null result is kept out of both lists, so
            // it is not assigned, emailed or returned.
            if (!"1".equals(redConfirm.getString("uploadstatus"))) {
                LOGGER.info(String.format("红字确认单流水号[%s]，开始录入红字确认单", redConfirm.getString("orderno")));
                // 提交录入红字确认单
                ApiResult submit = RedConfirmBillHelper.submit(redConfirm);
                if (submit == null) {
                    assignRedConfirm.add(redConfirm);
                    nextRedConfirmList.add(redConfirm);
                    // 发送邮件通知
                    RedConfirmBillMailHelper.sendEmailImm(redConfirm);
                }
            } else {
                nextRedConfirmList.add(redConfirm);
            }
        }
        // 将红字信息编号回写到匹配单
        DynamicObject[] matchBills = new NegativeBillMatchHelper().writeInfoCode2MatchBill(redConfirms);
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : matchBills) {
            // 原始单据设置综合状态
            billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
        }
        // The org and applicant come from the first assigned confirmation and are used for the
        // whole list.
        if (assignRedConfirm.size() > 0) {
            new RedConfirmBillHelper().assignRedConfirm(DynamicObjectUtil.getDynamicObjectLongValue(assignRedConfirm.get(0).get("org")), assignRedConfirm.get(0).getString("applicant"), assignRedConfirm);
        }
        return nextRedConfirmList;
    }
}
