/*
 * List-page plugin for red confirmation bills that gates toolbar clicks, prepares and checks
 * operations, and routes their results into follow-up dialogs or queued processing. Submit,
 * confirm and red-flush clicks first pass a risk-control check, which can pause the click and
 * resume it from confirmCallBack. For the batch operations and red flush, afterDoOperation parses
 * the success message as JSON and adds the operation key and succeeded ids. That JSON then goes to
 * an account dialog, a red-issuing control or executeBatchOperate, which queues the work under a
 * lock. closedCallBack picks the flow back up when a dialog returns, and the page cache holds the
 * JSON while the user answers the write-off prompt.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillIssueControl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillListPlugin extends AbstractListPlugin implements SimFormPluginConstellationUntrans {

	private static Log LOGGER = LogFactory.getLog(RedConfirmBillListPlugin.class);

	/**
	 * 安全校验
	 * 
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// The cast assumes a list view; with nothing selected there is nothing to risk-check, so
		// the click proceeds unchecked.
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		if (selectedRows.size() == 0) {
			// 若未选中单据,不做校验
			return;
		}

		// 提交、确认、红冲安全校验 传入参数key
		String itemKey = evt.getItemKey();
		// Only these three buttons are risk-checked, and the callback id carries the button key so
		// confirmCallBack can re-run this check for the same button.
		if ("btn_submit".equals(itemKey) || "btn_confirm".equals(itemKey) || "btn_red".equals(itemKey)) {

			Object[] idArr = selectedRows.getPrimaryKeyValues();
			RiskControlRecordConstant.ExecuteActionEnum executeAction = RiskControlRecordConstant.ExecuteActionEnum
					.getExecuteActionEnumByButtonKey(itemKey);
			// 风控校验
			boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr, "sim_red_confirm_bill",
					executeAction, this, "risk_control_check_" + itemKey);

			// A true result from riskControl cancels this click; if a confirmation with id
			// risk_control_check_<key> is later answered Yes, confirmCallBack re-runs the check
			// and invokes the operation.
			if (antiReplayControlFlag) {
				evt.setCancel(true);
			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
		Map<String, Object> map = new HashMap<>(4);
		// The org comes from the first selected row's main org, falling back to the current
		// request's org when no org is found.
		Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId()) 
				: selectedMainOrgIds.get(0);

		map.put("org", orgId);

		if ("btn_add".equals(evt.getItemKey())) {
			// The dialog's action id matches the case in closedCallBack, which opens a new bill
			// page with whatever the dialog returns.
			ViewUtil.openDialog(this, map, "sim_red_confirm_bill_add", "sim_red_confirm_bill_add");
		}else if ("btn_download".equals(evt.getItemKey()) || "btn_update_head".equals(evt.getItemKey())) {
			//下载跟更新抬头都使用该界面，所以在打开时获取用户的标识再处理任务
			map.put("updateHead", "btn_update_head".equals(evt.getItemKey()));
			// Download and status update share one dialog; only the update gets a title, and the
			// returned request's getUpdateHead later picks the task title.
			ViewUtil.openDialog(this, "btn_update_head".equals(evt.getItemKey()) ? ResManager.loadKDString("红字确认单状态更新",
							"RedConfirmBillListPlugin_2", "imc-sim-formplugin", new Object[0]) : "", map,
					"sim_red_confirm_bill_down", "sim_red_confirm_bill_down");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate oprate = (FormOperate) args.getSource();

		List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
		Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId()) 
				: selectedMainOrgIds.get(0);
		// The org is passed into the operation as a string option variable, resolved the same way
		// as in itemClick.
		oprate.getOption().setVariableValue("org", String.valueOf(orgId));

		String operateKey = oprate.getOperateKey();

		String statusDescription = getStatusDescription(operateKey);
		oprate.getOption().setVariableValue("statusDescription", statusDescription);
		// Only the four batch keys produce a non-blank description, so these keys plus btn_red get
		// a batch size of "0" and all other operations keep the default.
		if (StringUtils.isNotBlank(statusDescription) || "btn_red".equals(operateKey)) {
			// 需确认批量操作的选项
			oprate.getOption().setVariableValue("batchop_batchsize", "0");
		}

		// 获取勾选行
        Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
		// 撤销操作
		if ("btn_revoke".equals(oprate.getOperateKey()) || "batch_revoke".equals(oprate.getOperateKey())) {
			// 组织信息
			SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
			// Only these fields are loaded, so anything the revoke-tax-number helper reads from
			// the bill must be among them.
			String fields = String.join(",", "number", "confirmstatus", "enteridentity", "buyertaxno", "salertaxno", "specialtype");
			DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields,
					new QFilter("id", "in", pks).toArray());

			// 撤销操作，获取撤销的税号与当前的税号不一致，添加日志并且直接抛出异常
            StringBuilder builder = new StringBuilder("revokeTaxNoLog:");
			// Each bill is appended before it is checked, so a failure log lists every bill up to
			// and including the one that failed.
			for (DynamicObject redConfirm : redConfirms) {
				String revokeTaxNo = RedConfirmHelper.getRedConfirmRevokeTaxNo(redConfirm);
                builder.append("[number:").append(redConfirm.getString("number")).append(",revokeTaxNo:")
                        .append(revokeTaxNo).append("]");
				// A blank revoke tax number passes; for example, if the org's tax number is A and
				// a bill must be revoked by B, the exception names B and leaves beforeDoOperation.
				if (StringUtils.isNotBlank(revokeTaxNo) && !Objects.equals(saleInfo.getSaleTaxNo(), revokeTaxNo)) {
					LOGGER.info(builder.toString());
					throw new KDBizException(String.format(ResManager.loadKDString(
							"红字确认单不能使用当前组织下的税号撤销，仅可通过税号：%s进行撤销", "RedConfirmBillListPlugin_68",
							"imc-sim-formplugin", new Object[] {}), revokeTaxNo));
				}
			}
			LOGGER.info(builder.toString());
		}

	}

	/**
	 * 返回需要进行确认的操作的状态描述
	 * 
	 * @param operateKey
	 */
	private String getStatusDescription(String operateKey) {
		// Any other key, including btn_red, yields an empty string; for example batch_revoke gives
		// 撤销中, and executeBatchOperate strips 中 for its success message.
		String statusDescription = "";
		switch (operateKey) {
			case "batch_confirm":
				statusDescription = "确认中";
				break;
			case "batch_refuse":
				statusDescription = "拒绝中";
				break;
			case "batch_revoke":
				statusDescription = "撤销中";
				break;
			case "batch_submit":
				statusDescription = "录入中";
				break;
		}
		return statusDescription;
	}

	/**
	 * 操作执行完成时调用
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// The five keys share one path; the four batch keys continue to the account dialog or
		// straight to queuing, while btn_red goes to red issuing.
		switch (afterDoOperationEventArgs.getOperateKey()) {
			case "batch_submit":
			case "batch_revoke":
			case "batch_confirm":
			case "batch_refuse":
			case "btn_red":
				OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
				// The default message is hidden because the message is a JSON payload, not text
				// for the user.
				operationResult.setShowMessage(false);
				if (!operationResult.isSuccess()) {
					this.getView().showTipNotification(OperationConstant.getErrorMsg(operationResult, ""));
					return;
				}
				String message = operationResult.getMessage();
				// The success message must be a JSON object; later steps read taxNo,
				// statusDescription and account from this object or from what the dialogs add to
				// it.
				JSONObject json = JSONObject.parseObject(message);
				json.put("operateKey", afterDoOperationEventArgs.getOperateKey());
				json.put("pkIds", operationResult.getSuccessPkIds());
				if ("btn_red".equals(afterDoOperationEventArgs.getOperateKey())) {
					// When receivables are involved, the whole JSON is cached and the user is
					// asked first; confirmCallBack writes the receivables off and then resumes the
					// issue.
					if (json.containsKey("cancelOrRedArInvoiceBillPks")) {
						this.getPageCache().put("cancelOrRedArInvoiceBillPks", json.toJSONString());
						ViewUtil.openNormalConfirm(this,
								ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
										"RedConfirmBillListPlugin_55", "imc-sim-formplugin", new Object[] {}),
								"cancelOrRedArInvoice");
						return;
					}
					// 红冲发票
					new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, json);
				} else {

					// For a tax number that is not on the lqpt channel, an account dialog comes
					// first, and its return arrives in closedCallBack under the same action id.
					if (!EnterpriseHelper.isLqptChannel(json.getString("taxNo"))) {
						// 务必保证自定义参数名称一致
						ViewUtil.openDialog(this, json, "sim_red_coinfirm_account",
								"sim_red_coinfirm_account");
					} else {
						executeBatchOperate(json);
					}
				}

				break;
			case "rollback":
				OperationResult rollbackResult = afterDoOperationEventArgs.getOperationResult();
				if (rollbackResult.isSuccess()) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("回退成功%s条", "RedConfirmBillListPlugin_57",
									"imc-sim-formplugin", new Object[] { rollbackResult.getSuccessPkIds().size() }),
							Integer.valueOf(3000));
				}
				// The list refreshes whether or not the rollback succeeded.
				this.getView().invokeOperation("refresh");
				break;
			case "trackup":
				if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					// Tracking uses the current list selection rather than the operation's
					// succeeded ids.
					BillHelper.trackup(this, "sim_red_confirm_bill",
							((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues());
				}
				break;
		}
	}

	/**
	 * Common continuation after the account or login dialogs: red flush goes to batch red issuing,
	 * everything else is queued.
	 */
	private void startExecuteBatchOperate(JSONObject json) {
		if ("btn_red".equals(json.getString("operateKey"))) {
			new RedConfirmBillIssueControl().executeBatchRed(this, json);
		} else {
			executeBatchOperate(json);
		}
	}

	private void executeBatchOperate(JSONObject json) {
		// 为了防止短时间内多次操作，需要获取税号，对某些操作做限制
		String taxNo = json.getString("taxNo");
		// Maps a batch key to its button key, for example batch_confirm becomes btn_confirm.
		String operateKey = "btn_" + json.getString("operateKey").replace("batch_", "");
		// The lock is scoped to one tax number and one operation, for example
		// <taxNo>_redconfirm_btn_revoke; try-with-resources releases it on every exit, including
		// the early return.
		try (DLock dLock = DLock.create(taxNo + "_redconfirm_" + operateKey)) {
			// 加锁
			if (!dLock.tryLock()) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("税号[%1$s]正在[%2$s]",
						"RedConfirmBillListPlugin_60", "imc-sim-formplugin", new Object[0]), taxNo, operateKey));
				return;
			}
			String statusDescription = json.getString("statusDescription");
			JSONArray pkIds = json.getJSONArray("pkIds");
			// The work is handed to the message queue, which is why the notice tells the user to
			// refresh later for results.
			RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest(operateKey, pkIds.toArray(),
					statusDescription, json.getString("account"));
			// 投递到消息队列
			IssueInvoiceMqHelper.submitRedConfirm2MQ(request);
			// With 撤销中 and three ids, the notice reads 已成功提交撤销3条.
			getView().showSuccessNotification(
					String.format(
							ResManager.loadKDString("已成功提交%1$s%2$s条，请稍后刷新查看处理结果",
									"RedConfirmBillListPlugin_61", "imc-sim-formplugin", new Object[] {}),
							statusDescription.replace("中", ""), pkIds.size()));
		}
		// 刷新
		this.getView().invokeOperation("refresh");

	}

	/**
	 * 超链接点击事件
	 *
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the invoice number link is handled, and its default action is cancelled so the
		// matching invoice is shown instead.
		if ("invoiceno".equals(args.getFieldName())) {
			args.setCancel(true);
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRow row = billList.getCurrentSelectedRowInfo();
			DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
					"sim_red_confirm_bill", "invoiceno");

			// 查询发票，若有则显示到发票展示页面
			QFilter qFilter = new QFilter("invoicecode", "=", "").and("invoiceno", "=",
					redConfirmBill.getString("invoiceno"));
			// The first matching invoice is loaded; if there is none, the click does nothing.
			DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
					PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), qFilter.toArray());
			if (invoice != null) {
				// The invoice is reloaded by primary key as a full object before it is shown.
				invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
				InvoiceQueryControl.showInvoiceView(this, invoice);
			}
		}
	}

	/**
	 * 关闭弹框的回调
	 *
	 * @param e
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		MessageBoxResult result = e.getResult();
		// Any answer other than Yes ends the flow, leaving the cached JSON unused.
		if (!MessageBoxResult.Yes.equals(result)) {
			return;
		}
		String callBackId = e.getCallBackId();
		if ("cancelOrRedArInvoice".equals(callBackId)) {
			// The cache entry was written by afterDoOperation for btn_red; after the write-off,
			// issuing resumes with the same JSON the skipped call would have used.
			JSONObject json = JSONObject.parseObject(this.getPageCache().get("cancelOrRedArInvoiceBillPks"));
			String confirmParamStr = json.getString("cancelOrRedArInvoiceBillPks");
			// 冲销财务应收单，并打结算冲销标记
			BotpHelper.writeOffArBillAndAddMark(confirmParamStr, "sim_red_confirm_bill");
			// 重新走发票开具流程
			new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, JSONObject.parseObject(this.getPageCache().get("cancelOrRedArInvoiceBillPks")));
		}else if (callBackId.startsWith("risk_control_check_")) {
			// Recovers the button key, for example risk_control_check_btn_submit gives btn_submit.
			String key = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());

			// The risk record is unlocked before the check is re-run on a synthetic event; if it
			// passes, the button key is invoked as an operation key.
			BillRiskControlService.unlockRiskRecord(this);
			BeforeItemClickEvent evt = new BeforeItemClickEvent(new Object(), key, key);
			beforeItemClick(evt);
			if (!evt.isCancel()) {
				this.getView().invokeOperation(key);
			}
		}
	}

	/**
	 * 关闭弹框的回调
	 *
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		// 获取关闭窗口动作ID
		if ("sim_red_confirm_bill".equals(closedCallBackEvent.getActionId())
				|| "sim_red_confirmbill_issue".equals(closedCallBackEvent.getActionId())) {
			// Closing the bill page or the issue page only refreshes the list and needs no return
			// data.
			this.getView().invokeOperation("refresh");
			return;
		} else {
			// Dialogs closed without return data, such as cancelled ones, end the flow here.
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			switch (closedCallBackEvent.getActionId()) {
				case "sim_red_confirm_bill_add":
					Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
					openRedConfirmAddPage(this, returnData);
					break;
				case "dispatchTask":
					AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
					break;
				case "sim_red_coinfirm_account":
					JSONObject json = (JSONObject) closedCallBackEvent.getReturnData();
					// The tax number is copied to salertaxno before the login check; if login is
					// needed, the flow resumes in the bdm_tax_login case.
					json.put("salertaxno", json.getString("taxNo"));
					if (AllEleServiceHelper.isNeedLogin(this, json)) {
						return;
					}
					this.startExecuteBatchOperate(json);
					break;
				case "bdm_tax_login":
					AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent
							.getReturnData();
					if (null != response ) {
						// The JSON is rebuilt from the login response's custom params before the
						// batch flow continues.
						this.startExecuteBatchOperate(new JSONObject(response.getCustomParams()));
					} 
					break;
				case "sim_red_confirm_bill_down":
					// 下载
					AllEleRedConfirmDownLoadRequestDTO request = (AllEleRedConfirmDownLoadRequestDTO) closedCallBackEvent
							.getReturnData();
					// The update-head flag on the returned request picks the task title: status
					// update or download.
					RedConfirmBillDownloadTask task = new RedConfirmBillDownloadTask();
					task.dispatchTask(this, request,
							request.getUpdateHead() ? ResManager.loadKDString("红字确认单状态更新", "RedConfirmBillListPlugin_58",
									"imc-sim-formplugin", new Object[0])
									: ResManager.loadKDString("红字确认单下载", "RedConfirmBillListPlugin_59",
											"imc-sim-formplugin", new Object[0]));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Opens a new bill in a main tab, seeded with the add dialog's return data; its close callback
	 * id triggers a list refresh in closedCallBack.
	 */
	public static void openRedConfirmAddPage(AbstractFormPlugin that, Map<String, Object> returnData) {
		BillShowParameter listParam = new BillShowParameter();
		listParam.setStatus(OperationStatus.ADDNEW);
		listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listParam.setFormId("sim_red_confirm_bill");
		// 关闭回调
		listParam.setCloseCallBack(new CloseCallBack(that, "sim_red_confirm_bill"));
		listParam.setCustomParams(returnData);
		that.getView().showForm(listParam);
	}

	/**
	 * Opens an existing bill for editing by primary key; with no close callback, closing it does
	 * not refresh the calling list.
	 */
	public static void openRedConfirmPage(AbstractFormPlugin that, Object pkId) {
		BillShowParameter listParam = new BillShowParameter();
		listParam.setStatus(OperationStatus.EDIT);
		listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listParam.setFormId("sim_red_confirm_bill");
		listParam.setPkId(pkId);
		that.getView().showForm(listParam);
	}

}
