/*
 * Starts invoice issuing from selected red confirmation bills. handlerRedConfirmIssue checks the
 * channel of the seller tax number. Off the lqpt channel it opens the sim_red_coinfirm_account
 * dialog with the incoming JSON; on that channel it calls executeBatchRed at once. executeBatchRed
 * opens the issue form in a new tab when exactly one bill id is given, and otherwise queues one
 * batch request for all the ids. The operation plugins write taxNo, org, account and
 * statusDescription into their result messages, but they do not write pkIds.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 红字确认单开票控制
 */
public class RedConfirmBillIssueControl {

    /**
     * 红字确认单开票
     *
     * @param that  插件
     * @param jsonObject 操作返回的参数（税号、组织、账户、单据ID等）
     */
    public void handlerRedConfirmIssue(AbstractFormPlugin that, JSONObject jsonObject) {
        // 非乐企通道先弹出账户选择界面
        boolean lqptChannel = EnterpriseHelper.isLqptChannel(jsonObject.getString("taxNo"));
        if (!lqptChannel) {
            ViewUtil.openDialog(that, jsonObject, "sim_red_coinfirm_account", "sim_red_coinfirm_account");
        } else {
            executeBatchRed(that, jsonObject);
        }
    }


    /**
     * 批量提交开票数据
     *
     * @param that  插件
     * @param jsonObject   参数，含单据ID列表、组织、账户与状态描述
     */
    public void executeBatchRed(AbstractFormPlugin that, JSONObject jsonObject) {
        JSONArray pkIds = jsonObject.getJSONArray("pkIds");
        // One id, such as [1001], goes to the form with that id, the org and the account. Two or
        // more ids go to the queue. The return means nothing below runs in the single case.
        if (pkIds.size() == 1) {
            openIssuePage(that,pkIds.get(0),jsonObject.getLong("org"),jsonObject.getString("account"));
            return;
        }
        String statusDescription = jsonObject.getString("statusDescription");
        RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest("issue", pkIds.toArray(),statusDescription,jsonObject.getString("account"));
        IssueInvoiceMqHelper.submitRedConfirm2MQ(request);
        // The notice only reports that the request was queued, not that any invoice was issued.
        that.getView().showSuccessNotification(ResManager.loadKDString("提交开票成功", "RedConfirmBillListPlugin_56", "imc-sim-formplugin"));
    }

    /**
     * 单张红字确认单开票，跳转到开票的表单
     */
    private void openIssuePage(AbstractFormPlugin that,Object pkValue,Long orgId,String account) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("id", pkValue);
        param.put("sellerOrgPk", orgId);
        param.put("account",account);
        ViewUtil.openMainNewTabPage(that, null, param, "sim_red_confirmbill_issue", "sim_red_confirmbill_issue");
    }

}
