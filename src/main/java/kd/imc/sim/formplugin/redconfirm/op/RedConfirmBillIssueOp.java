/*
 * Issues red invoices from red confirmation bills inside the operation transaction, then asks for
 * results on bills that were submitted asynchronously. beginOperationTransaction builds a pending
 * invoice for each bill through RedConfirmBillHelper and applies the optional "account" and
 * "sellerOrgPk" operation variables. It then sends the invoice through either the vehicle or the
 * general issuing service and writes the outcome to both the bill and the invoice. Bills whose
 * response is neither success nor submitted are removed from the operation's entity array. Only
 * the remaining bills reach afterExecuteOperationTransaction, which calls the asynchronous query
 * service for those still marked underway.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

public class RedConfirmBillIssueOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the field keys returned for sim_red_confirm_bill to the set the framework loads, so
        // the getString reads below and createWaitInvoice see those fields.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        OperateOption option = this.getOption();
        // 参数拆分
        String sellerOrgPk = option.getVariableValue("sellerOrgPk");
        Long sellerOrg = null;
        // A blank or missing sellerOrgPk leaves sellerOrg null, which turns off both the org
        // override and the drawer lookup below; a non-numeric value makes parseLong throw and
        // stops the whole operation.
        if(StringUtils.isNotBlank(sellerOrgPk)){
            sellerOrg =  Long.parseLong(sellerOrgPk);
        }
        // 账户
        String account = getOption().containsVariable("account") ? getOption().getVariableValue("account") : "";

        for (DynamicObject redConfirmBill : dataEntities) {
            DynamicObject invoiceObj = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
            if(StringUtils.isNotBlank(account)){
                invoiceObj.set("account", account);
            }
            String applicant = redConfirmBill.getString("applicant");
            // The org is overridden only when applicant is "1"; any other applicant keeps whatever
            // orgid the built invoice already has.
            if (null != sellerOrg && "1".equals(applicant)){
                // 如果指定了开票组织，设置为开票组织
                invoiceObj.set("orgid", sellerOrg);
            }
            // For Lqpt-channel seller tax numbers with an explicit seller org, the drawer comes
            // from the red drawer strategy; an empty drawer name or any exception leaves the
            // invoice's drawer as it was.
            if (EnterpriseHelper.isLqptChannel(redConfirmBill.getString("salertaxno")) && null != sellerOrg){
                try {
                    DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(sellerOrg);
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(drawerInfo.getDrawer())){
                        invoiceObj.set("drawer", drawerInfo.getDrawer());
                    }
                } catch (Exception ex) {
                }
            }

            MsgResponse response;
            // Vehicle and used-car types use the electronic vehicle call, whose response is
            // wrapped and applied back onto invoiceObj; every other type goes through
            // doIssueInvoice.
            if (InvoiceUtils.isVehicleInvoice(redConfirmBill.getString("invoicetype"))
                    || InvoiceUtils.isUsedCarInvoice(redConfirmBill.getString("invoicetype"))) {
                response = IssueInvoiceService.doIssueEleVehicleInvoice(invoiceObj);
                VehicleInvoiceIssueResponseDTO vehicleResponse = IssueInvoiceService.wrapMsgResponse(response);
                IssueInvoiceService.handleVehicleInvoiceIssueResponse(vehicleResponse, invoiceObj);
            } else {
                response = IssueInvoiceService.doIssueInvoice(invoiceObj, false);
            }
            // Only the SUCCESS and SUBMITED codes count as issued; any other code takes the
            // failure branch.
            if (!(ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) || ErrorType.SUBMITED.getCode().equals(response.getErrorCode()))) {
                redConfirmBill.set("issuestatus", IssueStatusEnum.failed.getCode());
                // The stored reason is cut with cutGBKString at 100, while the message added to
                // operationResult below keeps the full error text.
                redConfirmBill.set("failreason", GBKUtils.cutGBKString(response.getErrorMsg(),100));
                SaveServiceHelper.update(redConfirmBill);
                // 发票单据保存为失败
                invoiceObj.set("issuestatus",IssueStatusEnum.failed.getCode());
                invoiceObj.set("result",GBKUtils.cutGBKString(response.getErrorMsg(),100));
                // A primary key value of 0 is treated as an invoice not yet stored, so it is
                // saved; otherwise the existing record is updated.
                if (0L == DynamicObjectUtil.getDynamicObjectLongValue(invoiceObj.getPkValue())) {
                    ImcSaveServiceHelper.save(invoiceObj);
                }else{
                    ImcSaveServiceHelper.update(invoiceObj);
                }
                // 收集红字确认单开票失败原因
                operationResult.addErrorInfo(new ValidationErrorInfo("", redConfirmBill.getPkValue(), 0, 0, ErrorType.FAIL.getCode(), "imc", response.getErrorMsg(), ErrorLevel.Error));
                // Skipping successObj here drops the failed bill from the entities the rest of the
                // operation sees.
                continue;
            }

            // A blank respData leaves the bill's invoiceno untouched; otherwise the JSON's
            // invoiceno value is copied across.
            if(StringUtils.isNotBlank(response.getRespData())){
                JSONObject json = JSONObject.parseObject(response.getRespData());
                // 将发票号码回写进红字确认单
                redConfirmBill.set("invoiceno",json.get("invoiceno"));
            }
            // A submitted bill stays in successObj but is marked underway and updated at once, and
            // an error-level message carrying the SUBMITED name is also recorded so the user sees
            // it is still pending.
            if(ErrorType.SUBMITED.getCode().equals(response.getErrorCode())){
                // 收集红字确认单开票提交异步失败原因
                operationResult.addErrorInfo(new ValidationErrorInfo("", redConfirmBill.getPkValue(), 0, 0, ErrorType.FAIL.getCode(), "imc", ErrorType.SUBMITED.getName(), ErrorLevel.Error));
                redConfirmBill.set("issuestatus", IssueStatusEnum.underway.getCode());
                SaveServiceHelper.update(redConfirmBill);
            } else {
                // No update call is made here for a fully issued bill, unlike the failed and
                // submitted branches.
                redConfirmBill.set("issuestatus", IssueStatusEnum.ok.getCode());
            }

            successObj.add(redConfirmBill);
        }
        // Replacing the array with successObj is what limits afterExecuteOperationTransaction to
        // issued and submitted bills.
        e.setDataEntities(successObj.toArray(new DynamicObject[0]));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        try {
            // 进行异步查询结果
            for (DynamicObject redConfirm : dataEntities) {
                // One query call is made per underway bill, keyed by its orderno; an exception
                // from any call ends the loop for the remaining bills and is discarded.
                if(IssueStatusEnum.underway.getCode().equals(redConfirm.getString("issuestatus"))){
                    DispatchServiceHelper.invokeBizService("imc", "sim", "AsyncIssueInvoiceQueryImpl", "queryAsyncIssueResult", new Object[]{redConfirm.getString("orderno")});
                }
            }
        } catch (Exception ex) {
        }
    }
}
