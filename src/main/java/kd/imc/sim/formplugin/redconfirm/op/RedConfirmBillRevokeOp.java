/*
 * Revokes red confirmation bills with the tax authority through one of two channels and keeps each
 * bill's confirmstatus and failreason in step with the reply. beginOperationTransaction runs
 * redConfirmBillRevokeMethod per bill and judges success by whether confirmstatus changed. It then
 * saves all bills and deletes push records only for those that succeeded.
 * redConfirmBillRevokeMethod picks the Lqpt request or the all-electronic DTO by checking the
 * revoke tax number. Both channels send confirm type "C", and on success without a bureau status
 * both map "04" to "09" and everything else to "08".
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRevokeRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRevokeResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

/**
 * 撤销
 * 
 */
public class RedConfirmBillRevokeOp extends AbstractOperationServicePlugIn {
	private static Log LOGGER = LogFactory.getLog(RedConfirmBillRevokeOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the bill's field set so the revoke requests can be filled from it.
		e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
		// Blank when the option has no "account" variable; only the non-Lqpt request carries it.
		String account = getOption().containsVariable("account") ? getOption().getVariableValue("account") : ""; // 账户
		for (DynamicObject redConfirmBill : dataEntities) {
			// The status captured before the call is the only success test: if the revoke leaves
			// it unchanged, a message with the orderno and the failreason just written is reported
			// and the bill is not kept.
			String confirmStatus = redConfirmBill.getString("confirmstatus");
			// 撤销
			redConfirmBillRevokeMethod(redConfirmBill,account);
			// A successful RPA reply with a blank status has its status derived as on the Leqi
			// path, so that bill is reported as revoked.
			if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)) {
				// 收集红字确认单撤销消息
				operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
						String.format(ResManager.loadKDString("流水号%1$s撤销失败，%2$s","RedConfirmBillRevokeOp_0","imc-sim-formplugin"), redConfirmBill.getString("orderno"), redConfirmBill.getString("failreason"))));
			} else {
				// Only bills kept here become the operation's entities and have their push records
				// deleted.
				successObj.add(redConfirmBill);
			}

		}
		// 更新保存
		e.setDataEntities(successObj.toArray(new DynamicObject[0]));
		// Saves the original array rather than successObj, so failed bills also persist the
		// failreason written during the revoke.
		ImcSaveServiceHelper.save(dataEntities);
		// 删除推送记录
		RedConfirmBillMailHelper.deletePushRecord(successObj.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
	}
	/**
	 * 撤销
	 * @param redConfirmBill 红字确认单
	 * @param account 账户
	 */
	public static void redConfirmBillRevokeMethod(DynamicObject redConfirmBill,String account){
		// 判断走乐企还是走rpa
		String taxNo = RedConfirmHelper.getRedConfirmRevokeTaxNo(redConfirmBill);
		// The tax number from getRedConfirmRevokeTaxNo both chooses the channel and acts as the
		// requesting taxpayer, while the seller tax number is sent separately.
		if (EnterpriseHelper.isLqptChannel(taxNo)){
			// 乐企撤销接口请求
			RedConfirmBillConfirmRequest request = (RedConfirmBillConfirmRequest)DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class,redConfirmBill);
			request.setNsrsbh(taxNo);
			request.setXsfnsrsbh(redConfirmBill.getString("salertaxno"));
			request.setUuid(redConfirmBill.getString("govuuid"));
			request.setHzqrdbh(redConfirmBill.getString("number"));
			request.setQrlx("C");
			LOGGER.info("乐企撤销请求参数为：{}", JSON.toJSONString(request));
			LqptResponse response = new LqptService().send(request);
			LOGGER.info("乐企撤销返回为：{}", JSON.toJSONString(response));
			if (response.success()){
				// Example: a bill at "04" becomes "09"; a bill at any other status, such as "01",
				// becomes "08".
				if(redConfirmBill.getString("confirmstatus").equals("04")){
					redConfirmBill.set("confirmstatus", "09");
				}else{
					redConfirmBill.set("confirmstatus", "08");
				}
				// Clearing failreason keeps an earlier failure message from staying on a revoked
				// bill.
				redConfirmBill.set("failreason", "");
			} else {
				String desc = response.getDescription();
				// An empty description is replaced by the localized default, so the caller's
				// failure message always has a reason to show.
				if (StringUtils.isEmpty(desc)){
					desc = ResManager.loadKDString("撤销失败","RedConfirmBillRevokeOp_1","imc-sim-formplugin");
				}
				RedConfirmBillHelper.setFailReason(redConfirmBill, desc);
			}
		} else {
			AllEleRedConfirmRevokeRequestDTO requestDTO = new AllEleRedConfirmRevokeRequestDTO();
			requestDTO.setAccount(account);
			// The request path comes from the RED_CONFIRM_BILL_REVOKE interface type; the seller
			// tax number and govuuid identify the bill to revoke.
			requestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_REVOKE.getRequestPath());
			requestDTO.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
			requestDTO.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));
			requestDTO.setConfirmType("C");
			LOGGER.info("RPA请求税局撤销请求参数为：{}", JSON.toJSONString(requestDTO));
			// Posted under taxNo, with the reply data decoded as
			// AllEleRedConfirmRevokeResponseDTO.
			AllEleResponseDTO<AllEleRedConfirmRevokeResponseDTO> response = AllEleServiceHelper.doPost(taxNo, requestDTO,
					AllEleRedConfirmRevokeResponseDTO.class);
			LOGGER.info("RPA请求税局撤销返回为：{}", JSON.toJSONString(response));

			if (response.getSuccess()) {
				AllEleRedConfirmRevokeResponseDTO revokeResponse = response.getData();
				// The RPA channel takes the bureau's status as given when present; getData is
				// assumed non-null on success.
				if (StringUtils.isNotBlank(revokeResponse.getRedConfirmBillStatus())) {
					redConfirmBill.set("confirmstatus", revokeResponse.getRedConfirmBillStatus());
				} else if ("04".equals(redConfirmBill.getString("confirmstatus"))) {
					redConfirmBill.set("confirmstatus", "09");
				} else {
					redConfirmBill.set("confirmstatus", "08");
				}
				redConfirmBill.set("failreason", "");
			} else {
				// Failure handling matches the Lqpt branch, so both channels write the same
				// default text when the reply has no description.
				String desc = response.getDescription();
				if (StringUtils.isEmpty(desc)){
					desc = ResManager.loadKDString("撤销失败","RedConfirmBillRevokeOp_1","imc-sim-formplugin");
				}
				RedConfirmBillHelper.setFailReason(redConfirmBill, desc);
			}
		}

	}
}
