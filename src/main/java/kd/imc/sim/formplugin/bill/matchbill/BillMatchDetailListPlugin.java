/*
 * A list plugin for negative match bills ("sim_match_bill") that checks operations before they run
 * and follows up after they finish. beforeDoOperation passes the selected bills to
 * NegativeBillMatchControl for "red" and cancels "match" unless every selected row has one main
 * org. afterDoOperation opens the process dialog after a successful match, traces back to original
 * bills, or opens track lists of downstream documents; "red" and "cancel_match" refresh the list.
 * closedCallBack passes dialog results on to the task classes, and confirmCallBack continues a
 * reversal the user has confirmed. getOriginalBillPKs turns match bill ids into original bill ids,
 * and several of these branches share it.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

/**
 * 负数匹配单列表插件
 */
public class BillMatchDetailListPlugin extends AbstractListPlugin {

	/**
	 * Used both as the item click key and as the operation key matched in afterDoOperation.
	 */
	private static final String TRACKUP = "trackup";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{TRACKUP});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate oprate = (FormOperate) args.getSource();
		String operateKey = oprate.getOperateKey();
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

		if ("red".equals(operateKey)) {
			// Loads only orgid, invoicetype and billno for the selected primary keys before
			// passing them to the reversal control.
			DynamicObject[] bills = BusinessDataServiceHelper.load("sim_match_bill",
					String.join(",", "orgid", "invoicetype", "billno"), OrgHelper.getIdFilter(Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toSet())).toArray());
			new NegativeBillMatchControl().red(this, args, bills);
		} else if ("match".equals(operateKey)) {
			// 匹配需要，单选或多选时，核算组织唯一
			Set<Long> orgIdSet = new HashSet<>(rows.size());
			// Example: rows from org 1 and org 2 give a set of size 2 and the operation is
			// cancelled; an empty selection gives size 0 and is cancelled too.
			for (ListSelectedRow row : rows) {
				orgIdSet.add(row.getMainOrgId());
			}
			if (orgIdSet.size() != 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString(
								"当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作",
								"NegativeBillMatchListPlugin_1", "imc-sim-formplugin"));
				// Cancelling here also means the "match" branch of afterDoOperation does not run
				// for this attempt.
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		switch (afterDoOperationEventArgs.getOperateKey()) {
			case TRACKUP:
				if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					// Trace-up works on the original bills behind the successful match bills, not
					// on the match bills themselves.
					BillHelper.trackupOriginalBill(this, "sim_original_bill",
							new HashSet<>(getOriginalBillPKs(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds())));
				}
				break;
			case "match":
				if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					HashMap<String, Object> params = Maps.newHashMap();
					params.put("pks", getOriginalBillPKs(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()));
					// The action id equals the form id, so the result comes back through the
					// "sim_match_bill_process" case in closedCallBack.
					ViewUtil.openDialog(this, params, "sim_match_bill_process",
							"sim_match_bill_process");
				}
				break;
			case "trackdown":
				if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					List<Object> idList = getOriginalBillPKs(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds());
					Set<Object> successInvIds = new HashSet<>(idList.size());
					Set<Object> unSuccessInvIds = new HashSet<>(idList.size());
					Set<Object> redInfoIds = new HashSet<>(idList.size());
					Set<Object> redConfirmBillIds = new HashSet<>(idList.size());
					// matchBillTrackDown fills the four sets; each non-empty set opens its own
					// track list, so up to four lists can open at once.
					BillHelper.matchBillTrackDown(idList, successInvIds, unSuccessInvIds, redInfoIds, redConfirmBillIds);
					if (!CollectionUtils.isEmpty(unSuccessInvIds)) {
						ViewUtil.openTrackListPage(this, "sim_invoice_wait", unSuccessInvIds);
					}
					if (!CollectionUtils.isEmpty(successInvIds)) {
						ViewUtil.openTrackListPage(this, "sim_vatinvoice", successInvIds);
					}
					if (!CollectionUtils.isEmpty(redInfoIds)) {
						ViewUtil.openTrackListPage(this, "sim_red_info", redInfoIds);
					}
					if (!CollectionUtils.isEmpty(redConfirmBillIds)) {
						ViewUtil.openTrackListPage(this, "sim_red_confirm_bill", redConfirmBillIds);
					}
				}
				break;
			case "cancel_match":
				// 取消匹配
				this.getView().invokeOperation("refresh");
				break;
			case "red":
				// 发起充红
				List<IOperateInfo> allErrorOrValidateInfo = afterDoOperationEventArgs.getOperationResult().getAllErrorOrValidateInfo();
				if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
					// The default message is suppressed and the errors are shown as one tip
					// instead; the list is refreshed whether or not there were errors.
					afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
					this.getView().showTipNotification(OperationConstant.getErrorMsg(afterDoOperationEventArgs.getOperationResult()));
				}
				// 发起充红后需要刷新数据
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// A dialog closed without returning data leads to no action.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		switch (closedCallBackEvent.getActionId()){
			case "sim_match_bill_process":
				// The process dialog's result is handed to NegativeBillMatchTask, which dispatches
				// the blue-invoice matching job under that label.
				new NegativeBillMatchTask().dispatchTask(this, closedCallBackEvent.getReturnData(), ResManager.loadKDString("匹配蓝票", "NegativeBillMatchListPlugin_6", "imc-sim-formplugin"));
				break;
			case "dispatchTask":
				// Results from the task dialog go to the shared close callback in AbstractJobTask.
				AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
				break;
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// 用户取消对话框后不处理
		if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
			return;
		}

		// The reversal uses the keys selected when the user confirms, not the bills loaded in
		// beforeDoOperation.
		if ("red".equals(messageBoxClosedEvent.getCallBackId())) {
			// 充红
			new NegativeBillMatchControl().redConfirmCallBack(this, messageBoxClosedEvent, ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues());
			// 发起充红后需要刷新数据
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 获取 负数匹配单对应的 负数原记录主键集合
	 */
	private List<Object> getOriginalBillPKs(List<Object> matchBillIds) {
		// Relation rows link a match bill (tbillid) to its original bill (sbillid); distinct turns
		// match bills A and B that share original X into just [X].
		DynamicObjectCollection relationList = QueryServiceHelper.query("sim_matchbill_relation", "sbillid", OrgHelper.getIdFilter(matchBillIds, "tbillid").toArray());
		return (List<Object>) relationList.stream().map(relation -> relation.get("sbillid")).distinct().collect(Collectors.toList());
	}
}
