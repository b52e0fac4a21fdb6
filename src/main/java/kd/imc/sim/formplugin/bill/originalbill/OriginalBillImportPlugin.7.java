package kd.imc.sim.formplugin.bill.originalbill;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans{
	
	
	/**
	 * Fills each vessel/vehicle entry's perioddate from the imported map at the same index, as
	 * "start end". The map list must have at least as many rows as the entity collection,
	 * otherwise get(i) throws.
	 */
	private void setVesselVehicheShipPeriodDateMethod(Map<String, Object> originalBill, DynamicObject billObject) {
		List<Map<String, Object>> vesselVehicheShipList = (List)originalBill.get("vehichevesselships");
		DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("vehichevesselships");
		for(int i= 0;i<dynamicObjectCollection.size();i++){
            DynamicObject dynamicObject = (DynamicObject)dynamicObjectCollection.get(i);
            Map<String,Object> vesselShipMap = vesselVehicheShipList.get(i);
            String periodDate = vesselShipMap.get("periodstartdate")+" "+vesselShipMap.get("periodenddate");
            dynamicObject.set("perioddate",periodDate);
        }
	}
	
	/**
	 * 校验代收车船税明细
	 */
	private boolean checkAllEleVesselVehiche(Row row, Map<String, Object> originalBillMap,
											 DynamicObject originalBillObject, Map<String, FileField> extraFieldMap,
											 Map<String, String> errMap, Map<String, FileField> fieldMap) {
		// Every rule is checked and reported even after one fails, so a single import row collects
		// all its errors in errMap; the result is false if any rule failed.
		boolean checkFlag = true;

		List<Map<String, Object>> vesselVehicheShipList = (List) originalBillMap.get("vehichevesselships");
		// Only an empty detail list is handled here; the type, count and unit checks in the else
		// branch run only when there is at least one detail.
		if (CollectionUtils.isEmpty(vesselVehicheShipList)) {
			checkFlag = false;
			String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service");
			ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
		} else {

			// 只允许数电普票
			String invoiceType = originalBillObject.getString("invoicetype");
			// Only the all-electronic normal invoice type code passes; any other type, or a null
			// type, fails.
			if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
				checkFlag = false;
				String errorMsg = ResManager.loadKDString("代收车船税特殊票种只允许开具数电票（普通发票）", "BillValidaterHelper_131",
						"imc-sim-service");
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
			}

			/**
			 * 大于1条
			 */
			int count = vesselVehicheShipList.size();
			// At most one vessel/vehicle detail is allowed per bill, but each extra detail is
			// still validated by the loop below.
			if (count > 1) {
				checkFlag = false;
					String errorMsg = ResManager.loadKDString("代收车船税分录数据只限一行", "BillValidaterHelper_130",
							"imc-sim-service");
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
			}

			// 商品明细行单位必须为辆
			DynamicObjectCollection dynamicObjectCollection = originalBillObject.getDynamicObjectCollection("sim_original_bill_item");
			for (DynamicObject itemObject : dynamicObjectCollection) {
				String unit = itemObject.getString("unit");
				String rowtype = itemObject.getString("rowtype");
				// Only rows with rowtype "2" are held to the unit rule; other row types may use
				// any unit.
				if ("2".equals(rowtype) && !"辆".equals(unit)) {
					checkFlag = false;
					String errorMsg = ResManager.loadKDString("导入的商品明细，单位栏必须为:辆", "BillValidaterHelper_133",
							"imc-sim-service");
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
				}
			}
		}
		
		int seq = 1;
		// Runs even after the empty-list error above, so a null detail list throws a
		// NullPointerException here; an empty list just skips the loop. seq is never incremented,
		// so every per-row message reports row 1.
		for (Map<String, Object> vesselShipMap : vesselVehicheShipList) {
			// 保险单号
			if (checkMapValueNull(vesselShipMap, "policyno")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"),
						ResManager.loadKDString("保险单号不能为空", "OriginalBillImportPlugin_288", "imc-sim-formplugin"), errMap);
			} else {
				String policyNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，保险单号不能超过40个字符",
						"OriginalBillImportPlugin_289", "imc-sim-formplugin"), seq);
				String policyNo = vesselShipMap.get("policyno").toString();
				// Limit is 40 characters as counted by String.length().
				if (policyNo.length() > 40) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), policyNoLenError, errMap);
				}
			}

			// 税款所属期起
			if (checkMapValueNull(vesselShipMap, "periodstartdate")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"),
						ResManager.loadKDString("税款所属期起不能为空", "OriginalBillImportPlugin_304", "imc-sim-formplugin"),
						errMap);
			} else {
				String periodStartDate = vesselShipMap.get("periodstartdate").toString();
				// Start and end are each validated alone first; the combined checks below run no
				// matter how these turn out.
				boolean flag = InvoiceCheckService.isValidDateFormat(periodStartDate);
				if (!flag) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"),
							ResManager.loadKDString("税款所属期起，格式不正确，必须是：yyyy-MM",
									"OriginalBillImportPlugin_306", "imc-sim-formplugin"),
							errMap);
				}
			}

			// 税款所属期止
			if (checkMapValueNull(vesselShipMap, "periodenddate")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"),
						ResManager.loadKDString("税款所属期止不能为空", "OriginalBillImportPlugin_305", "imc-sim-formplugin"),
						errMap);
			} else {
				String periodEndDate = vesselShipMap.get("periodenddate").toString();
				boolean flag = InvoiceCheckService.isValidDateFormat(periodEndDate);
				if (!flag) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"),
							ResManager.loadKDString("税款所属期止，格式不正确，必须是：yyyy-MM",
									"OriginalBillImportPlugin_307", "imc-sim-formplugin"),
							errMap);
				}
			}

			// 税款所属期
			String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
			if (StringUtils.isBlank(periodDate)) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"),
						ResManager.loadKDString("税款所属期不能为空", "OriginalBillImportPlugin_290", "imc-sim-formplugin"),
						errMap);
			} else {

				String periodDateLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，税款所属期格式不正确，必须是：yyyy-MM+空格+yyyy-MM",
								"OriginalBillImportPlugin_291", "imc-sim-formplugin"),
						seq);

				try {
					// Checks the joined "start end" text as a whole; a failure is reported with
					// the message built above, not the exception's own text.
					InvoiceCheckService.checkFormat(periodDate, periodDateLenError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateLenError, errMap);
				}
				
				String periodDateComparedError = String.format(
                        ResManager.loadKDString("代收车船税明细第%s行，税款所属期结束日期不能够早于开始日期", "OriginalBillImportPlugin_302", "imc-sim-formplugin"),
                        seq);
                try {
                    // The end period must not be earlier than the start; this runs even when the
                    // format check just failed.
                    InvoiceCheckService.checkComparedDate(periodDate, periodDateComparedError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateComparedError, errMap);
                }
			}

			// 车牌号/船舶登记号码
			if (checkMapValueNull(vesselShipMap, "shipsno")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"),
						ResManager.loadKDString("车牌号、船舶登记号不能为空", "OriginalBillImportPlugin_292", "imc-sim-formplugin"),
						errMap);
			} else {
				String shipsNoLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，车牌号/船舶登记号不能超过40个字符",
								"OriginalBillImportPlugin_293", "imc-sim-formplugin"),
						seq);
				String shipsNo = vesselShipMap.get("shipsno").toString();
				// Plate or ship registration number is limited to 40 characters.
				if (shipsNo.length() > 40) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), shipsNoLenError, errMap);
				}

			}

			// 车辆识别代码/车架号码
			if (checkMapValueNull(vesselShipMap, "vehiclecode")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"),
						ResManager.loadKDString("车辆识别代码、车架号码不能为空", "OriginalBillImportPlugin_294", "imc-sim-formplugin"),
						errMap);
			} else {
				String vehicelCodeLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，车辆识别代码/车架号码不能超过17个字符",
								"OriginalBillImportPlugin_295", "imc-sim-formplugin"),
						seq);
				String vehicelCode = vesselShipMap.get("vehiclecode").toString();
				// Vehicle identification or frame number is limited to 17 characters.
				if (vehicelCode.length() > 17) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), vehicelCodeLenError, errMap);
				}
			}

			// 代收车船税金额
			if (checkMapValueNull(vesselShipMap, "vehiclevesselamount")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"),
						ResManager.loadKDString("代收车船税金额不能为空", "OriginalBillImportPlugin_296", "imc-sim-formplugin"),
						errMap);
			} else {
				// 校验是不是数字
				String vehiclevesselamount = vesselShipMap.get("vehiclevesselamount").toString();
				
				String amountError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额必须是数字",
								"InvoiceAllESpecialCheckService_115", "imc-sim-common"),
						seq);
				try {
					// Checks that the value is numeric before the integer-digit limit below is
					// applied.
					checkAmountRule(vehiclevesselamount, amountError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), amountError, errMap);
				}
				
				String vehicleVesselAmountLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额整数位不能够超过13位",
								"OriginalBillImportPlugin_297", "imc-sim-formplugin"),
						seq);
				
				try {
					// Runs even when checkAmountRule just failed; a non-numeric string makes new
					// BigDecimal throw NumberFormatException, which the MsgException catch does
					// not handle.
					checkAmountLength(new BigDecimal(vehiclevesselamount), vehicleVesselAmountLenError, 13);
				} catch (MsgException e) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), vehicleVesselAmountLenError,
							errMap);
				}
				
			}

			// 滞纳金金额
			if (checkMapValueNull(vesselShipMap, "vehiclelateamount")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"),
						ResManager.loadKDString("滞纳金金额不能为空", "OriginalBillImportPlugin_298", "imc-sim-formplugin"),
						errMap);
			} else {
				// 校验是不是数字
				String vehicleLateAmount = vesselShipMap.get("vehiclelateamount").toString();
				
				String amountError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额必须是数字",
								"InvoiceAllESpecialCheckService_116", "imc-sim-common"),
						seq);
				try {
					checkAmountRule(vehicleLateAmount, amountError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), amountError, errMap);
				}

				String vehicleLateAmountLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额整数位不能够超过13位",
								"OriginalBillImportPlugin_299", "imc-sim-formplugin"),
						seq);
				
				try {
					// Same order as the tax amount: a non-numeric late fee reaches new BigDecimal
					// after its number error is recorded and throws NumberFormatException.
					checkAmountLength(new BigDecimal(vehicleLateAmount), vehicleLateAmountLenError, 13);
				} catch (MsgException e) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), vehicleLateAmountLenError,
							errMap);
				}
				
			}

			// 合计金额
			if (checkMapValueNull(vesselShipMap, "vehicletotalamount")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"),
						ResManager.loadKDString("总金额不能为空", "OriginalBillImportPlugin_300", "imc-sim-formplugin"),
						errMap);
			} else {
				// 校验是不是数字
				String toalAmount = vesselShipMap.get("vehicletotalamount").toString();
				
				String amountError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，合计金额必须是数字",
								"InvoiceAllESpecialCheckService_117", "imc-sim-common"),
						seq);
				try {
					checkAmountRule(toalAmount, amountError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), amountError, errMap);
				}
				
				String totalAmountLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，合计金额数位不能够超过13位",
								"OriginalBillImportPlugin_301", "imc-sim-formplugin"),
						seq);
				
				try {
					// Same order as the other amounts: a non-numeric total throws
					// NumberFormatException here instead of adding a length error.
					checkAmountLength(new BigDecimal(toalAmount), totalAmountLenError, 13);
				} catch (MsgException e) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), totalAmountLenError,
							errMap);
				}
				 
			}
		}

		// True only when no rule above recorded an error.
		return checkFlag;
	}
}
