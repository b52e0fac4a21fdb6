/*
 * Drives a multi-tab workbench form for invoice-request bills. Toolbar clicks either ask to close
 * or advance a step, first asking whether a cached merge rule should apply to all bills. Front-end
 * custom events are routed by name prefix to a per-tab handler object. Selected query events show
 * a loading mask, and merging bills first passes an anti-replay risk check. Confirmation answers,
 * with the callback ids close0 and nextstep set here, and closed child pages are both handed to
 * SimCallBackHelper.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

public class OriginalBillAllEWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only toolbar toolbarap_0 is listened to, so itemClick sees just that toolbar's items.
        this.addItemClickListeners("toolbarap_0");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // close0 only opens a confirmation with callback id close0, leaving any exit to the
        // confirmation callback; unknown keys are ignored.
        switch (itemKey) {
            case "close0":
                ViewUtil.openNormalConfirm(
                        this,
                        ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin"),
                        "close0");
                break;
            case "nextstep":
                nextStep();
                break;
            default:
                break;
        }
    }

    private void nextStep() {
        // The merge rule id comes from the page cache under bill/changeMergeRule; a blank value or
        // "0" skips the prompt and advances at once.
        String mergeRuleId = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this,
                "bill/changeMergeRule");

        if (StringUtils.isNotBlank(mergeRuleId) && !"0".equals(mergeRuleId)) {
            // The id must parse as a long, otherwise Long.parseLong throws NumberFormatException.
            // Example: a cached 1001 with no matching bdm_merge_rule_strategy row gives the
            // generic prompt without a name.
            DynamicObject mergeRule = QueryServiceHelper.queryOne("bdm_merge_rule_strategy",
                    "name",
                    new QFilter("id", "=", Long.parseLong(mergeRuleId))
                            .toArray());

            String tip;
            if (mergeRule != null) {
                tip = String.format(
                        ResManager.loadKDString(
                                "您当前选择了合并方案[%s]，是否将合并规则应用于全部单据？",
                                "OriginalBillAllEWorkbenchPlugin_9",
                                "imc-sim-formplugin"),
                        mergeRule.getString("name"));
            } else {
                tip = ResManager.loadKDString("是否将合并规则应用于全部单据？", "OriginalBillAllEWorkbenchPlugin_10", "imc-sim-formplugin");
            }

            // Returning here defers the step, because the answer arrives in confirmCallBack under
            // callback id nextstep.
            ViewUtil.openNormalConfirm(this, tip, "nextstep");
            return;
        }

        new AllEBillTabCustomEvent().nextStep(this);
    }

    /**
     * Event names that show a loading mask. Membership is by exact name, so other events under the
     * same prefixes do not show it.
     */
    private static final Set<String> SHOW_LOADING = new ImmutableSet.Builder<String>()
            .add("bill/queryBill")
            .add("process/positive/queryPositiveBill")
            .add("process/negative/queryNegativeBill")
            .add("process/positive/changeSplitRule")
            .add("process/negative/cancelMatch")
            .build();

    @Override
    public void customEvent(CustomEventArgs e) {
        // The finally block hides the mask for every event, including events that never showed it,
        // an early anti-replay return and an exception from a handler.
        try {
            String event = e.getEventName();
            if (SHOW_LOADING.contains(event)) {
                this.getView().showLoading(new LocaleString());
            }

            // Only bill/mergebill goes through the risk check, and when that check reports true
            // the event reaches no handler.
            if ("bill/mergebill".equals(event) && antiReplayControl(e)) {
                // 防重放拦截
                return;
            }

            AbstractAllEBillWorkbenchCustomEvent eventObj;
            // Prefixes are tested in this order and each event goes to exactly one new handler
            // instance. Example: process/negative/cancelMatch shows loading and goes to the
            // negative-process handler, while a name with no known prefix goes to the common
            // handler.
            if (event.startsWith("bill/")) {
                eventObj = new AllEBillTabCustomEvent();
            } else if (event.startsWith("process/positive/")) {
                eventObj = new AllEBillProcessPositiveTabCustomEvent();
            } else if (event.startsWith("process/negative/")) {
                eventObj = new AllEBillProcessNegativeTabCustomEvent();
            } else if (event.startsWith("preview/positive/")) {
                eventObj = new AllEBillPreviewPositiveTabCustomEvent();
            } else if (event.startsWith("preview/negative/")) {
                eventObj = new AllEBillPreviewNegativeTabCustomEvent();
            } else if (event.startsWith("result/")) {
                eventObj = new AllEBillIssueResultTabCustomEvent();
            } else {
                eventObj = new AllEBillCommonCustomEvent();
            }
            eventObj.customEvent(this, e);
        } finally {
            this.getView().hideLoading();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Closed child pages and confirmation answers share one helper, which receives this plugin
        // and the event.
        SimCallBackHelper.callBack(this, event);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    private boolean antiReplayControl(CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();

        // Each cached bill id is cast to String and parsed as a long to form the keys checked; an
        // empty cache gives an empty array.
        Object[] pks = Arrays.stream(AllEBillWorkbenchCacheHelper.getCacheBillIdList(this).toArray())
                .map(o -> Long.parseLong((String) o))
                .toArray();
        // Checks the bills of entity sim_original_bill under the issue action, passing the event
        // name.
        boolean antiReplayControlFlag = BillRiskControlService.riskControl(
                pks,
                "sim_original_bill",
                RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE,
                this,
                event);
        if (antiReplayControlFlag) {
            // When blocked, the event arguments are kept in the page cache under
            // risk_control_check_ plus the event name, for example
            // risk_control_check_bill/mergebill.
            this.getView().getPageCache().put("risk_control_check_" + event, param);
        }
        return antiReplayControlFlag;
    }
}
