/*
 * Runs the list of negative original bills (billproperties -1) and wires its toolbar operations.
 * Before "match" and "trackdownmatch" it requires the selected bills to share one accounting
 * organization. The "red" operation goes through a risk-control check on item click, and a confirm
 * callback then re-invokes the operation. A successful match opens a process dialog whose returned
 * data starts a NegativeBillMatchTask. Trackdown actions and the bill-number hyperlink reach the
 * linked match bills through sim_matchbill_relation, where sbillid is the original bill and
 * tbillid the match bill.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.lang3.StringUtils;

public class NegativeBillMatchListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Negative bills that are unconfirmed, or confirmed but still open for matching
        QFilter qFilter = new QFilter("billproperties", "=", "-1");
        // Reads as confirmstate = 0 OR (confirmstate = 2 AND matchstatus in -1, 1, 5), so a
        // confirmed bill with any other match status is hidden.
        QFilter confirmFilter = new QFilter("confirmstate", "=", "0").or(new QFilter("confirmstate", "=", "2").and("matchstatus", "in", new String[]
                {"-1", "1", "5"}));
        e.getCustomQFilters().add(qFilter);
        e.getCustomQFilters().add(confirmFilter);
    }

    /**
     * Only delegates to the base class; no extra listeners are registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Handles message boxes raised by NegativeBillMatchControl and BillRiskControlService; a
     * Cancel result ends it with no further action.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // A null callback id becomes empty, so the startsWith check below never meets null and no
        // branch matches.
        String callBackId = StringUtils.defaultString(messageBoxClosedEvent.getCallBackId());
        if ("red".equals(callBackId)) {
            new NegativeBillMatchControl().redConfirmCallBack(this, messageBoxClosedEvent, ((IListView) getView()).getSelectedRows().getPrimaryKeyValues());
        } else if (callBackId.startsWith("risk_control_check_")) {
            // Takes the operation key after the prefix, e.g. "risk_control_check_red" gives "red".
            // The risk record is unlocked first, and the re-invoked operation then passes through
            // beforeDoOperation again.
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());
            BillRiskControlService.unlockRiskRecord(this);
            this.getView().invokeOperation(key);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        if ("match".equals(operateKey) || "trackdownmatch".equals(operateKey)) {
            // Selected bills must belong to a single accounting organization
            DynamicObject[] bills = getSelectBill();
            // Counts the distinct orgid values of the loaded bills; e.g. bills from orgs 1, 1, 2
            // give 2, and any count other than 1 shows a localized tip and cancels.
            long count = Arrays.stream(bills).map(bill -> DynamicObjectUtil
                    .getDynamicObjectLongValue(bill.get("orgid"))).distinct().count();
            if (count == 1) {
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u64cd\u4f5c\u6570\u636e\u6765\u6e90\u4e8e\u591a\u4e2a\u4e0d\u540c\u6838\u7b97\u7ec4\u7ec7\uff0c\u8bf7\u9009\u62e9\u540c\u4e00\u6838\u7b97\u7ec4\u7ec7\u7684\u6570\u636e\u64cd\u4f5c",
                    "NegativeBillMatchListPlugin_1", "imc-sim-formplugin"));
            args.setCancel(true);
        } else if ("red".equals(operateKey)){
            DynamicObject[] bills = getSelectBill();
            // The control receives the args, so it can cancel the red operation itself.
            new NegativeBillMatchControl().red(this,args,bills);
        }
    }

    /**
     * Loads only orgid, invoicetype and billno from sim_original_bill for the selected primary
     * keys; the result order is not tied to the selection order.
     */
    private DynamicObject[] getSelectBill() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        return BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "orgid", "invoicetype","billno"),
                OrgHelper.getIdFilter(Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toSet())).toArray());
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "match":
                // The dialog is opened only when the match succeeded; its action id
                // "sim_match_bill_process" is what closedCallBack matches on.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
                    HashMap<String, Object> params = Maps.newHashMap();
                    params.put("pks", rows.getPrimaryKeyValues());
                    ViewUtil.openDialog(this, params, "sim_match_bill_process",
                            "sim_match_bill_process");
                }
                break;
            case "cancel_match":
                // Reloads the list so rows whose status changed are checked against setFilter
                // again.
                this.getView().invokeOperation("refresh");
                break;
            case "trackdown":
                BillHelper.nextQuery(this, getSelectedRows().getPrimaryKeyValues());
                break;
            case "trackdownmatch":
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                if (primaryKeyValues == null || primaryKeyValues.length == 0){
                    getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5173\u8054\u6570\u636e", "NegativeBillMatchListPlugin_7","imc-sim-formplugin"));
                    return;
                }
                // Collects the match bills (tbillid) related to the selected original bills
                // (sbillid), with duplicates removed by the set.
                Set<Object> matchInvIds = new HashSet<>(primaryKeyValues.length);
                DynamicObject[] matchBills = BusinessDataServiceHelper.load("sim_matchbill_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"), new QFilter("sbillid", "in", primaryKeyValues).toArray());
                for (DynamicObject matchBill : matchBills) {
                    matchInvIds.add(matchBill.get("tbillid"));
                }
                // The tracking list opens only when at least one relation was found; otherwise
                // nothing is shown.
                if (matchInvIds.size() != 0) {
                    ViewUtil.openTrackListPage(this, "sim_match_bill", matchInvIds);
                }
            default:
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A dialog closed without return data, e.g. dismissed, triggers nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "sim_match_bill_process":
                // Hands the dialog's returned data to the match task under a localized title.
                new NegativeBillMatchTask().dispatchTask(this, closedCallBackEvent.getReturnData(), ResManager.loadKDString("\u5339\u914d\u84dd\u7968", "NegativeBillMatchListPlugin_6", "imc-sim-formplugin"));
                break;
            case "dispatchTask":
                AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
                break;
            default:
                break;
        }
    }

    /**
     * Clicking the bill number opens the linked match bill.
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The row comes from the list control "billlistap" as its currently selected row, i.e. the
        // row whose link was clicked.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();

        if ("billno".equals(args.getFieldName())) {
            DynamicObject targetBill = BusinessDataServiceHelper.loadSingle("sim_matchbill_relation", "tbillid", new QFilter("sbillid", "=", row.getPrimaryKeyValue()).toArray());
            // Only when a relation exists is the default link action cancelled and the match bill
            // opened in a new main tab for editing; otherwise the default action proceeds.
            if (targetBill != null) {
                args.setCancel(true);
                BillShowParameter parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId("sim_match_bill");
                parameter.setPkId(targetBill.get("tbillid"));
                this.getView().showForm(parameter);
            }
        }
    }


    /**
     * Risk control check before the red operation.
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();

        if ("red".equals(itemKey)){
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            Object[] idArr = rows.getPrimaryKeyValues();
            // A true result cancels the click; the callback id built here carries the
            // "risk_control_check_" prefix that confirmCallBack parses.
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr, "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL, this, "risk_control_check_" +  itemKey);
            evt.setCancel(antiReplayControlFlag);
        }
    }
}
