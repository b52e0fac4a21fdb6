/*
 * Routes each custom event raised by the split workbench page to a handler chosen by the prefix of
 * the event name. A loading mask is shown around the call unless the event is in NOT_SHOW_LOADING,
 * and it is hidden again in a finally block. For "process/processnextstep", antiReplayControl
 * first runs the risk check on the bills in the event argument. When that check blocks the step,
 * the raw argument is kept in the page cache and the event stops there. confirmCallBack reads that
 * cached argument back when a confirm box with the same callback id is answered Yes, unlocks the
 * risk record and replays the step; every other closed or confirm callback goes to
 * SimCallBackHelper.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * @description	工作台
 **/
public class OriginalSplitWorkbenchPlugin extends AbstractFormPlugin {

    /**
     * 本次请求不需要展示加载动画的事件列表
     */
    private static final Set<String> NOT_SHOW_LOADING = new  ImmutableSet.Builder<String>()
            .add("common/tip")
            .add("common/show_confirm")
            .add("bill/changeJqbh")
            .add("process/queryGoods")
            .add("preview/change_saler_address")
            .add("issue/showDetail")
            .build();

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String event = e.getEventName();
            // Names are matched exactly, so an event such as "bill/changeJqbh" skips the mask, but
            // any other "bill/..." event shows it.
            if (!NOT_SHOW_LOADING.contains(event)) {
                getView().showLoading(new LocaleString());
            }
            // 如果是下一步的流程 防重放控制
            if ("process/processnextstep".equals(event)) {
                // 如果是重放 控制 直接返回
                boolean antiReplayControlFlag = antiReplayControl(e);
                // Returning here still runs the finally block, so the mask is hidden even when the
                // step is blocked.
                if (antiReplayControlFlag) {
                    return;
                }
            }

            AbstractBillWorkbenchCustomEvent customEventl;
            // Prefixes are tested in order, and anything that matches none of the four falls
            // through to the common handler, including the "common/..." events. For example,
            // "issue/showDetail" reaches the issue-result handler with no loading mask.
            if (event.startsWith("bill/")) {
                customEventl = new BillTabCustomEvent();
            } else if (event.startsWith("process/")) {
                customEventl = new BillSplitProcessTabCustomEvent();
            } else if (event.startsWith("preview/")) {
                customEventl = new BillSplitPreviewTabCustomEvent();
            } else if (event.startsWith("issue/")) {
                customEventl = new BillSplitIssueResultTabCustomEvent();
            } else {
                customEventl = new BillCommonCustomEvent();
            }
            // A new handler is built for each event, so no handler instance is reused between
            // events; state that must outlive one event has to go through the view or its page
            // cache.
            customEventl.customEvent(this, e);
        } finally {
            getView().hideLoading();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    /**
     * 确认函回调
     * @param messageBoxClosedEvent 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the next-step box resumes; other answers to it, and all other callback
        // ids, are passed to SimCallBackHelper.
        if ("process/processnextstep".equals(callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            BillRiskControlService.unlockRiskRecord(this);
            String param = getView().getPageCache().get("risk_control_check_" + callBackId);
            // 二次回调 继续执行下一步
            CustomEventArgs eventArgs = new CustomEventArgs(callBackId, callBackId, callBackId, param);
            AbstractBillWorkbenchCustomEvent customEventl = new BillSplitProcessTabCustomEvent();
            customEventl.customEvent(this, eventArgs);
        } else {
            SimCallBackHelper.callBack(this, messageBoxClosedEvent);
        }
    }


    /**
     * 下一步流程的防重放控制
     * @param e 事件参数
     * @return 是否被风控拦截
     */
    private boolean antiReplayControl(CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        JSONObject json = JSONObject.parseObject(param);
        // The argument must be a JSON object with a "billIds" array; each entry is converted to
        // Long and the list becomes the Object[] of primary keys given to the risk check.
        Object[] pks = json.getJSONArray("billIds").toJavaList(Long.class).toArray();
        // 防重放 判断并记录风控记录
        boolean antiReplayControlFlag = BillRiskControlService.riskControl(pks, "sim_original_bill",
                RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, event);
        if (antiReplayControlFlag) {
            // Cached under "risk_control_check_" plus the event name, the same key confirmCallBack
            // builds from its callback id, so a Yes replays the same bills.
            getView().getPageCache().put("risk_control_check_" + event, param);
        }
        return antiReplayControlFlag;
    }

}
