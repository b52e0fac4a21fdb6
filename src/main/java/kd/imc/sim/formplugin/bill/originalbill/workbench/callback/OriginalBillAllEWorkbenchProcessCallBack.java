/*
 * Drives the exit and step-confirmation dialogs of the full e-invoice workbench processing page,
 * which has a positive tab and a negative tab. Each method receives the form plugin as `that` and
 * reads or writes its page cache through the static helpers. Exit starts in closeAndSave or
 * close3(String), which pick a dialog from cached keys such as tempSavePreview, repeatInit,
 * currentTab and the bill pk lists. The callback id given to that dialog decides which annotated
 * method gets the answer. That method then closes the view, saves the cached merge and match bills
 * first, switches tab, or advances a step. Every annotated callback returns without acting when
 * the answer is Cancel.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import static kd.bos.dataentity.utils.StringUtils.isNotBlank;
import static kd.imc.bdm.common.util.ViewUtil.openNormalConfirm;
import static kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal;
import static kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent.updateCustomControl;
import static kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList;
import static kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper.getCacheMatchBillById;
import static kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList;
import static kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.sim.formplugin.bill.originalbill.workbench.OriginalBillAllEWorkbenchProcessPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;

import org.apache.commons.collections4.CollectionUtils;

public class OriginalBillAllEWorkbenchProcessCallBack {

    @CallBackAnnotation(value = "nextstep_negative_1", callback = CallBackEnum.CONFIRM)
    public void nextstepNegative1(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        new AllEBillProcessNegativeTabCustomEvent().nextStep(that, MessageBoxResult.Yes.equals(event.getResult()));
    }

    /**
     * `params` is used both as the callback id of the three-button confirm and as the text
     * searched for "positive".
     */
    public void closeAndSave(AbstractFormPlugin that, String params) {
        // 无需保存，直接确认退出工作台
        boolean isAllIssue = "1".equals(getPageCacheVal(that, "tempSavePreview"));
        // Because && binds tighter than ||, tempSavePreview "1" on its own is enough. repeatInit
        // counts only when params contains "positive". For example, with tempSavePreview "0",
        // repeatInit set and params "close_negative_1", the code falls through to the save prompt.
        if (isAllIssue || isNotBlank(getPageCacheVal(that, "repeatInit")) && params.contains("positive")) {
            openNormalConfirm(that, ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]), "close3");
            return;
        }
        // 提示是否保存本次编辑后退出
        Map<Integer, String> btnNameMaps = new HashMap<>(47);
        // Cancel keeps the workbench open, No exits without saving and Yes saves then exits,
        // matching the branches of closeAndSaveCallback.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "OriginalBillAllEWorkbenchPlugin_3", "imc-sim-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("退出", "OriginalBillAllEWorkbenchPlugin_4", "imc-sim-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存并退出", "OriginalBillAllEWorkbenchPlugin_5", "imc-sim-formplugin", new Object[0]));
        // The listener carries params as its id, so the answer reaches the annotated method that
        // lists that id, e.g. close_positive_1.
        that.getView().showConfirm(ResManager.loadKDString("退出工作台后，是否保留此次数据编辑？", "OriginalBillAllEWorkbenchPlugin_1", "imc-sim-formplugin", new Object[0]), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener(params, that), btnNameMaps);

    }

    @CallBackAnnotation(value = {"close_positive_1", "close_negative_1", "close_positive_2", "close_negative_2"}, callback = CallBackEnum.CONFIRM)
    public void closeAndSaveCallback(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            // Before anything is saved, the cached match bills are checked for having been
            // cancelled elsewhere. Cached ids are strings, so each is parsed to Long here.
            try {
                new AllEBillProcessNegativeTabCustomEvent().checkBillIsOtherCanceld(that, getCacheMatchBillIdList(that).stream().map(Long::parseLong).collect(Collectors.toSet()));
            } catch (KDBizException ex) {
                that.getView().showTipNotification(ex.getMessage());
                return;
            }
            // Merge bills are saved before match bills. A No answer skips both and goes straight
            // to close.
            saveMergeBill(that);
            saveMatchBill(that);
        }
        that.getView().close();
    }

    private void saveMergeBill(AbstractFormPlugin that) {
        List<String> mergeBillIdList = getCacheMergeBillIdList(that);
        // With no cached merge bill ids there is nothing to issue, so positiveIssue is not called.
        if (CollectionUtils.isEmpty(mergeBillIdList)) {
            return;
        }
        new AllEBillPreviewPositiveTabCustomEvent().positiveIssue(that, false);
    }

    private void saveMatchBill(AbstractFormPlugin that) {
        List<String> matchBillIdList = getCacheMatchBillIdList(that);
        if (CollectionUtils.isEmpty(matchBillIdList)) {
            return;
        }
        // Each cached match bill is rebuilt from the page cache by id, in cache order. The whole
        // list is then saved in one call with the flag true.
        List<DynamicObject> matchBillList = new ArrayList<>(matchBillIdList.size());
        for (String matchBillId : matchBillIdList) {
            matchBillList.add(getCacheMatchBillById(that, Long.parseLong(matchBillId)));
        }
        new AllEBillProcessNegativeTabCustomEvent().saveMatchInvioce(that, matchBillList, true);
    }

    @CallBackAnnotation(value = {"close_positive_2", "close_negative_2"}, callback = CallBackEnum.CONFIRM)
    public void close2Callback(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Any answer other than Cancel closes the view, without saving.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        that.getView().close();
    }

    public void close3(AbstractFormPlugin that, String params) {
        // 判断另一个tab是否做过单据
        boolean isPositive = "positive".equals(getPageCacheVal(that, "currentTab"));
        boolean hasOther = isPositive ? isNotBlank(getPageCacheVal(that, "matchbillPks")) : isNotBlank(getPageCacheVal(that, "mergebillPks"));
        if (!hasOther) {
            openNormalConfirm(that, ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]), "close3");
            return;
        }

        // 是否全开具完成
        String isAllIssue = getPageCacheVal(that, isPositive ? "result/positive/showDetail" : "result/negative/showDetail");
        // Only the exact value "0" blocks exit. Any other value, including an absent one, lets the
        // flow continue.
        if ("0".equals(isAllIssue)) {
            that.getView().showTipNotification(ResManager.loadKDString("当前待开数据未开具完成，请稍后退出工作台。", "OriginalBillAllEWorkbenchPlugin_8", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // On the positive tab red invoice ids are read, otherwise invoice ids. An empty list leads
        // to the prompt that offers to switch tabs.
        List<Long> ids = getCacheInvoiceIdList(that, isPositive ? "redInvoiceIdPks" : "invoiceIdPks");
        if (CollectionUtils.isEmpty(ids)) {
            String positive = ResManager.loadKDString("正数", "OriginalBillAllEWorkbenchPlugin_6", "imc-sim-formplugin", new Object[0]);
            String negative = ResManager.loadKDString("负数", "OriginalBillAllEWorkbenchPlugin_7", "imc-sim-formplugin", new Object[0]);
            // On the positive tab the message reads: positive issuing finished, negative bills
            // still unissued, go to negative. Both %2$s and %3$s receive the other kind. The
            // dialog id is params, so close_positive_3 or close_negative_3 reach close3Callback.
            String current = isPositive ? positive : negative;
            String other = isPositive ? negative : positive;
            openNormalConfirm(that, String.format(ResManager.loadKDString("%1$s开票结束，还有%2$s单据未开票，前往%3$s单据处理？", "OriginalBillAllEWorkbenchPlugin_2", "imc-sim-formplugin", new Object[0]), current, other, other), params);
            return;
        }
        openNormalConfirm(that, ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]), "close3");
    }

    /**
     * This overload takes the event rather than a String and handles the "close3" id used by the
     * plain exit confirms.
     */
    @CallBackAnnotation(value = "close3", callback = CallBackEnum.CONFIRM)
    public void close3(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        that.getView().close();
    }

    @CallBackAnnotation(value = {"close_positive_3", "close_negative_3"}, callback = CallBackEnum.CONFIRM)
    public void close3Callback(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        JSONObject json = new JSONObject();
        // The tab flips. currentTab "positive" becomes "negative", and any other value, unset
        // included, becomes "positive". changeTab receives JSON such as {"tab":"negative"}.
        json.put("tab", "positive".equals(getPageCacheVal(that, "currentTab")) ? "negative" : "positive");
        new AllEBillCommonCustomEvent().changeTab(that, json.toJSONString());
    }

    @CallBackAnnotation(value = "negativeBillDiffNextStep", callback = CallBackEnum.CONFIRM)
    public void checkNegativeBillDiff(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // The confirmation is recorded in the page cache before the next step runs again, so that
        // step can read it. The cast requires `that` to be the processing plugin, otherwise a
        // ClassCastException is thrown.
        AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, "negativeBillDiffNextStep", "yes");
        ((OriginalBillAllEWorkbenchProcessPlugin) that).negative1NextStep();
    }

    @CallBackAnnotation(value = "negativeBillDiffIssue", callback = CallBackEnum.CONFIRM)
    public void negativeBillDiffIssue(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // The confirmation flag is stored first, then the custom control is updated with the
        // negative preview issue action and no data.
        AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, "negativeBillDiffIssue", "yes");
        updateCustomControl(that, null, "preview/negative/issue");
    }
}
