/*
 * Routes the workbench page's custom events to a handler chosen by the prefix of the event name:
 * bill/, process/, preview/, issue/, or the common handler for anything else. Each event runs
 * under a loading mask unless it is in the no-loading set. Merge requests first pass a
 * risk-control check that may halt them and cache their arguments. A Yes on the matching confirm
 * dialog unlocks the risk record and replays the cached merge straight into the bill handler.
 * Other confirm and closed callbacks go to SimCallBackHelper.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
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
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * @DESCRIPTION: 原始单据工作台plugin
 */
public class OriginalBillWorkbenchPlugin extends AbstractFormPlugin {

    /**
     * Event names for which no loading mask is shown; they are matched exactly, not by prefix.
     */
    private static final Set<String> NOT_SHOW_LOADING = new ImmutableSet.Builder<String>()
            .add("common/tip")
            .add("common/show_confirm")
            .add("bill/showOriginalBill")
            .add("bill/changeJqbh")
            .add("process/openredinfolist")
            .add("process/openblueinfolist")
            .add("process/prestep")
            .add("process/openFixedQuantity")
            .add("preview/change_saler_address")
            .add("issue/showDetail")
            .build();

    /**
     * 自定义事件方法
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String event = e.getEventName();
            // 展示正在加载
            if (!NOT_SHOW_LOADING.contains(event)) {
                // Paired with hideLoading in finally, so the mask is removed even when the
                // anti-replay check returns early or a handler throws.
                this.getView().showLoading(new LocaleString());
            }
            if ("bill/mergebill".equals(event)) {
                // When the risk check returns true, the merge stops here and its arguments stay
                // cached for confirmCallBack to replay.
                boolean antiReplayControlFlag = antiReplayControl(e);
                if (antiReplayControlFlag) {
                    return;
                }
            }
            AbstractBillWorkbenchCustomEvent customEvent;
            if (event.startsWith("bill/")) {
                customEvent = new BillTabCustomEvent();
            } else if (event.startsWith("process/")) {
                customEvent = new BillProcessTabCustomEvent();
            } else if (event.startsWith("preview/")) {
                customEvent = new BillPreviewTabCustomEvent();
            } else if (event.startsWith("issue/")) {
                customEvent = new BillIssueResultTabCustomEvent();
            } else {
                customEvent = new BillCommonCustomEvent();
            }
            customEvent.customEvent(this, e);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 回调方法
     *
     * @param event 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    /**
     * 提示框回调方法
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // For isWorkBenchExsit, the cached JSON is parsed into a map for billProcessNext; there is
        // no return, so SimCallBackHelper also receives the event.
        if (callBackId.equals("isWorkBenchExsit") && event.getResult() == MessageBoxResult.Yes) {
            String isWorkBenchExsit = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "isWorkBenchExsit");
            Map<String, Object> stringStringMap = JSONObject.parseObject(isWorkBenchExsit, new TypeReference<Map<String, Object>>() {});
            BillProcessTabCustomEvent.billProcessNext(this, stringStringMap);
        } else if ("bill/mergebill".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            // The replayed merge is built from the cached arguments, with the callback id as the
            // event name, and sent straight to BillTabCustomEvent. It therefore shows no loading
            // mask and does not pass the anti-replay check again.
            BillRiskControlService.unlockRiskRecord(this);
            String param = getView().getPageCache().get("risk_control_check_" + callBackId);
            CustomEventArgs eventArgs = new CustomEventArgs(callBackId, callBackId, callBackId, param);
            AbstractBillWorkbenchCustomEvent customEvent = new BillTabCustomEvent();
            customEvent.customEvent(this, eventArgs);
            return;
        }
        SimCallBackHelper.callBack(this, event);
    }

    /**
     * 防止重复提交
     */
    private boolean antiReplayControl(CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        JSONObject json = JSONObject.parseObject(param);
        // The argument must be a JSON object with a pks array of ids; a missing pks key fails
        // here.
        Object[] pks = json.getJSONArray("pks").toJavaList(Long.class).toArray();
        boolean antiReplayControlFlag = BillRiskControlService.riskControl(pks,
                "sim_original_bill",
                RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE,
                this, event);
        if (antiReplayControlFlag) {
            // The key joins the prefix and the event name, e.g. risk_control_check_bill/mergebill,
            // which is the entry confirmCallBack reads.
            this.getView().getPageCache().put("risk_control_check_" + event, param);
        }
        return antiReplayControlFlag;
    }
}
