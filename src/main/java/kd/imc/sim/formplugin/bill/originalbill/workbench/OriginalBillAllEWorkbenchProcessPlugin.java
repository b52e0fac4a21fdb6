/*
 * Drives the toolbars of the all-E workbench process form. Each clicked item key goes to one of
 * three places: a close, previous-step, next-step or issue handler in this class, an all-E event
 * class, or a path string sent to updateCustomControl. On the negative side, the cached match bill
 * ids are queried in sim_match_bill, and a confirm dialog opens when BillHelper reports a tax tail
 * difference. A page-cache flag, keyed by the dialog's id, lets a later pass skip that check.
 * After the check, next-step reads push-down and red confirm upload status to choose between
 * moving on at once and asking whether to apply for red confirm bills.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.callback.OriginalBillAllEWorkbenchProcessCallBack;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

import org.apache.commons.collections.CollectionUtils;

public class OriginalBillAllEWorkbenchProcessPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillAllEWorkbenchProcessPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the six toolbars, a positive and a negative one for each of the three pages;
        // itemClick switches on their item keys, not on these toolbar keys.
        this.addItemClickListeners(new String[]{"toolbarap_positive_1", "toolbarap_negative_1", "toolbarap_positive_2", "toolbarap_negative_2", "toolbarap_positive_3", "toolbarap_negative_3"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The _1, _2 and _3 suffixes tie a key to the first, second or third page; many cases only
        // send a path string to updateCustomControl, which the all-E custom event classes dispatch
        // on.
        switch (itemKey) {
            case "close_positive_1":
            case "close_negative_1":
            case "close_positive_2":
            case "close_negative_2":
                // Pages one and two close through closeAndSave, page three through close3.
                new OriginalBillAllEWorkbenchProcessCallBack().closeAndSave(this, itemKey);
                break;
            case "close_positive_3":
            case "close_negative_3":
                new OriginalBillAllEWorkbenchProcessCallBack().close3(this, itemKey);
                break;
            case "refresh2":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/autoMatch/return");
                break;
            case "refresh3":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/refresh");
                break;
            case "prestep_positive_2":
                new AllEBillPreviewPositiveTabCustomEvent().positivePreStep(this, itemKey);
                break;
            case "prestep_positive_1":
            case "prestep_negative_1":
                this.secondPagePrestep(itemKey);
                break;
            case "prestep_negative_2":
            case "prestep_positive_3":
            case "prestep_negative_3":
                // The page index is the key's last digit minus one, and the side comes from
                // whether the key contains "positive"; e.g. prestep_negative_2 gives the negative
                // side and index 1. Unlike secondPagePrestep, no page cache is cleared here.
                AbstractAllEBillWorkbenchCustomEvent.setCurrentDisplay(this, evt.getItemKey().contains("positive"),
                        Integer.parseInt(evt.getItemKey().substring(itemKey.length() - 1)) - 1);

                break;
            case "nextstep_positive_1":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/positive/nextStep");
                break;
            case "nextstep_negative_1":
                negative1NextStep();
                break;
            case "issue_positive":
                new AllEBillPreviewPositiveTabCustomEvent().positiveIssue(this, true);
                break;
            case "inv_specify":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/invSpecify");
                break;
            case "cancel_match":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/cancelMatch");
                break;

            // 自动匹配
            case "auto_match":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/autoMatch");
                break;
            case "refuse":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/refuse");
                break;
            case "revoke":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/revoke");
                break;
            case "confirm_apply":
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/uploadRedConfirm");
                break;
            case "issue_negative":
                // Unlike negative1NextStep, issuing does not stop on an empty id list; each id
                // string goes through Long.parseLong, so a non-numeric cached id throws.
                List<String> idList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(this);
                // sim_match_bill
                String fieldNames = String.join(",", "id", "matchtarget", "matchstatus", "pushdownstatus", "billno", "org", "applytax", "sim_original_bill_item.subentryentity.pushstatus");
                DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill", fieldNames, OrgHelper.getIdFilter(idList.stream().map(Long::parseLong).collect(Collectors.toSet())).toArray());

                // A non-empty value under negativeBillDiffIssue, the same id the confirm dialog
                // below uses, skips the tail-difference check; the entry is removed at once, so
                // the next issue click checks again.
                String negativeBillDiffIssue = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "negativeBillDiffIssue");
                if (StringUtils.isEmpty(negativeBillDiffIssue)) {
                    StringBuilder stringBuilder = BillHelper.getMatchNegativeBillDiffError(matchBills);
                    if (stringBuilder.length() > 0) {
                        String pkCacheStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "matchbillPks");
                        // The mismatching bills are shown as the dialog detail, along with the
                        // cached match bill pks; returning here leaves issuing to a later pass
                        // through this case.
                        ViewUtil.openConfirm("negativeBillDiffIssue", ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin"), this, ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin"), ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin"), stringBuilder.toString(), pkCacheStr);
                        return;
                    }
                } else {
                    getPageCache().remove("negativeBillDiffIssue");
                }
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/issue");
                break;
            default:
                break;
        }
    }

    /**
     * 全电发票红冲-匹配结果下一步
     */
    public void negative1NextStep() {
        // With no cached match bill id, the step ends silently.
        List<String> idList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(this);
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        // 检查是否其它用户已经作废
        try {
            // If the cancel check throws KDBizException, its message is shown as a tip and nothing
            // is queried.
            new AllEBillProcessNegativeTabCustomEvent().checkBillIsOtherCanceld(this, idList.stream().map(Long::parseLong).collect(Collectors.toSet()));
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
            return;
        }

        // sim_match_bill
        String fieldNames = String.join(",", "id", "matchtarget", "matchstatus", "pushdownstatus", "billno", "org", "applytax", "sim_original_bill_item.subentryentity.pushstatus");
        DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill", fieldNames, OrgHelper.getIdFilter(idList.stream().map(Long::parseLong).collect(Collectors.toSet())).toArray());
        // Same pattern as issue_negative but with its own flag. The check runs only when the flag
        // is empty and at least one match bill was found; otherwise the flag is cleared and the
        // step goes on without checking.
        String negativeBillDiffNextStep = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "negativeBillDiffNextStep");
        // 校验红冲单据是否存在尾差
        if (StringUtils.isEmpty(negativeBillDiffNextStep) && matchBills.size() > 0) {
            StringBuilder stringBuilder = BillHelper.getMatchNegativeBillDiffError(matchBills);
            if (stringBuilder.length() > 0) {
                String pkCacheStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "matchbillPks");
                // The callback id equals the flag key, so the dialog's id names the page-cache
                // entry that lets a later pass skip this check.
                ViewUtil.openConfirm("negativeBillDiffNextStep", ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin"), this, ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin"), ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin"), stringBuilder.toString(), pkCacheStr);
                return;
            }
        } else {
            getPageCache().remove("negativeBillDiffNextStep");
        }
        // 二次确认红冲申请 || 下一步
        negative1NextStepAfterCheckNegativeBillDiff(matchBills);
    }

    /**
     * 全电发票红冲-matchbillcol 下一步 校验申请是否通过
     */
    public void negative1NextStepAfterCheckNegativeBillDiff(DynamicObjectCollection matchBills) {
        // Set to true when a relevant match bill still needs a red confirm application; it decides
        // whether the apply dialog is shown or nextStep runs at once.
        boolean hasUploadRedConfirm = false;

        List<Object> matchBillId = new ArrayList<>(matchBills.size());
        for (DynamicObject matchBill : matchBills) {
            // 匹配目标为1、2或匹配失败的单据跳过
            String matchTarget = matchBill.getString("matchtarget");
            // Rows with match target 1 or 2, or a failed match, neither set the flag nor add an
            // id, so the upload-status lookup ignores them too.
            if ("2".equals(matchTarget) || "1".equals(matchTarget) || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchBill.getString("matchstatus"))) {
                continue;
            }
            // A push-down status of "0", or a sub-entry push status of "-1", is enough on its own:
            // the loop breaks and no relation lookup is done.
            if ("0".equals(matchBill.getString("pushdownstatus"))) {
                hasUploadRedConfirm = true;
                break;
            }

            if ("-1".equals(matchBill.getString("sim_original_bill_item.subentryentity.pushstatus"))) {
                hasUploadRedConfirm = true;
                break;
            }
            matchBillId.add(matchBill.get("id"));
        }
        // Otherwise the relation table is followed from each collected match bill (sbillid) to its
        // red confirm bill (tbillid). Any red confirm bill whose uploadstatus is not "1" sets the
        // flag; with no relations the flag stays false.
        if (!hasUploadRedConfirm && CollectionUtils.isNotEmpty(matchBillId)) {
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation", "tbillid", OrgHelper.getIdFilter(matchBillId, "sbillid").toArray());
            if (CollectionUtils.isNotEmpty(relations)) {
                DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill", "uploadstatus", OrgHelper.getIdFilter(relations.stream().map(relation -> relation.get("tbillid")).collect(Collectors.toSet())).toArray());
                hasUploadRedConfirm = redConfirms.stream().anyMatch(redConfirm -> !"1".equals(redConfirm.getString("uploadstatus")));
            }
        }

        if (!hasUploadRedConfirm) {
            // Nothing is pending, so the next step runs directly with false as its flag.
            new AllEBillProcessNegativeTabCustomEvent().nextStep(this, false);
            return;
        }

        // 存在有申请中数据，询问是否申请
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("nextstep_negative_1", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("申请", "OriginalBillAllEWorkbenchProcessPlugin_5", "imc-sim-formplugin"));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("不申请", "OriginalBillAllEWorkbenchProcessPlugin_6", "imc-sim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "OriginalBillAllEWorkbenchProcessPlugin_7", "imc-sim-formplugin"));
        // Both placeholders are filled with CRLF, so the question and the two option explanations
        // appear on separate lines.
        String format = String.format(ResManager.loadKDString("是否为已匹配蓝票的数据自动申请红字确认单？%1$s如选择【申请】，进入下一步，并自动申请红字确认单%2$s如选择【不申请】，进入下一步，仅预生成红字确认单数据，不提交税局申请。", "OriginalBillAllEWorkbenchProcessPlugin_8", "imc-sim-formplugin"), "\r\n", "\r\n");

        // Yes, No and Cancel are relabelled through btnNameMaps as apply, don't apply and close.
        this.getView().showConfirm(format, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);

    }

    /**
     * 第二个页面上一步,如果是已经生成了负数单据则不允许返回上一步，用户需要先取消匹配
     */
    private void secondPagePrestep(String itemKey) {
        // A cached saved match bill list means negative bills were already matched, and going back
        // is refused. The cancel check runs first, so a bill cancelled by another user is reported
        // instead.
        if (StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this, "save_matchbillPks"))) {
            // 检查是否其它用户已经作废
            try {
                new AllEBillProcessNegativeTabCustomEvent().checkBillIsOtherCanceld(this, AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(this).stream().map(Long::parseLong).collect(Collectors.toSet()));
            } catch (KDBizException ex) {
                this.getView().showTipNotification(ex.getMessage());
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("已进行负数单据匹配，无法返回上一步，请先取消匹配", "OriginalBillAllEWorkbenchProcessPlugin_3", "imc-sim-formplugin"));
            return;
        }
        // In the same way, a cached saved merge bill list blocks going back once positive bills
        // were issued.
        if (StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this, "save_mergebillPks"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已进行正数单据开票，无法返回上一步", "OriginalBillAllEWorkbenchProcessPlugin_4", "imc-sim-formplugin"));
            return;
        }
        // 清空第二个页面缓存
        this.getPageCache().remove("currentTab");
        this.getPageCache().remove("mergebillcountlabel");
        this.getPageCache().remove("mergetotalamountlabel");
        this.getPageCache().remove("mergebillPks");
        this.getPageCache().remove("matchbillamountlabel");
        this.getPageCache().remove("matchamountlabel");
        this.getPageCache().remove("unmatchamountlabel");
        this.getPageCache().remove("matchbillPks");
        this.getPageCache().removeBigObject("onlypositive");
        AbstractAllEBillWorkbenchCustomEvent.setCurrentDisplay(this, itemKey.contains("positive"), Integer.parseInt(itemKey.substring(itemKey.length() - 1)) - 1);
    }

    /**
     * Only a Yes to the negativeBillDiffAllE dialog is handled here: it stores "true" under that
     * key and runs negative1NextStep again. Every other result and callback id, including
     * nextstep_negative_1, goes to SimCallBackHelper.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("negativeBillDiffAllE".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getPageCache().put("negativeBillDiffAllE", "true");
            this.negative1NextStep();
        } else {
            SimCallBackHelper.callBack(this, messageBoxClosedEvent);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }
}
