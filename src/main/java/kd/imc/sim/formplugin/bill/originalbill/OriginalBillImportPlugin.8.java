package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin
        implements SimFormPluginConstellationUntrans {
	/**
	 * Reports whether the imported traveler list holds only fully blank rows.
	 */
	private boolean checkTravelerIsAllNull(Map<String, Object> originalBillMap) {

		List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap
				.get("travelers");
		if (CollectionUtils.isNotEmpty(travelerList)) {
			// 旅客明细空白的条数
			int num = 0;
			for (Map<String, Object> travelerMap : travelerList) {
				Object traveler = travelerMap.get("traveler");
				Object cardType = travelerMap.get("travelercardtype");
				Object cardNo = travelerMap.get("travelercardno");
				Object travelDate = travelerMap.get("traveldate");
				Object startPlace = travelerMap.get("travelerstartplace");
				Object endPlace = travelerMap.get("travelerendplace");
				Object transportType = travelerMap.get("travelertransporttype");
				Object seatClass = travelerMap.get("travelerseatclass");

				// 校验是否都是空
				Object[] objects = {traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType,
						seatClass};
				int count = 0;
				for (Object object : objects) {
					if (StringUtils.isBlank(object)) {
						count++;
					}
				}
				if (objects.length == count) {
					num++;
				}
			}
			// This is true only when there is at least one traveler row and every row has all
			// eight fields blank. A null or empty list gives false, so "no travelers" is kept
			// apart from "travelers present but empty".
			return travelerList.size() == num && num > 0;
		}
		return false;
	}

	/**
	 * Validates the mandatory traveler fields for all-electronic passenger transport and writes
	 * each failure into errMap. It returns false if any check failed, and converts traveler values
	 * to codes only on success.
	 */
	private boolean checkAllEleTraveler(Row row, Map<String, Object> originalBillMap,
			DynamicObject billObject, Map<String, FileField> extraFieldMap, Map<String, String> errMap,
			Map<String, FileField> fieldMap) {
		// 全电旅客运输服务必录的字段校验
		boolean checkFlag = true;
		List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap
				.get("travelers");
		if (CollectionUtils.isEmpty(travelerList)) {
			checkFlag = false;
		} else {
			// 旅客运输只能对应一行商品明细，如果对应了多行商品明细，
			// 提示：旅客运输只支持一行商品明细。
			DynamicObjectCollection itemObjectCollection = billObject
					.getDynamicObjectCollection("sim_original_bill_item");
			// More than one item line fails the whole traveler check. The message goes on the
			// billno cell of the given row.
			int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection, null);
			if (count > 1) {
				checkFlag = false;
				String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细", "BillValidaterHelper_129",
						"imc-sim-service", new Object[0]);
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
			}
		}
		// Errors for every traveler are written to the same row passed in, so several traveler
		// faults stack on one sheet row.
		for (Map<String, Object> travelerMap : travelerList) {
			if (this.checkMapValueNull(travelerMap, "traveler")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveler"),
						ResManager.loadKDString("出行人不能为空", "OriginalBillImportPlugin_269",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelercardtype")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardtype"),
						ResManager.loadKDString("出行人证件类型不能为空", "OriginalBillImportPlugin_270",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelercardno")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardno"),
						ResManager.loadKDString("出行人证件号码不能为空", "OriginalBillImportPlugin_271",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "traveldate")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveldate"),
						ResManager.loadKDString("出行日期不能为空", "OriginalBillImportPlugin_272",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelerstartplace")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerstartplace"),
						ResManager.loadKDString("出发地不能为空", "OriginalBillImportPlugin_273",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelerendplace")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerendplace"),
						ResManager.loadKDString("到达地不能为空", "OriginalBillImportPlugin_211",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelertransporttype")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelertransporttype"),
						ResManager.loadKDString("交通工具类型不能为空", "OriginalBillImportPlugin_274",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			} else {
				// The value is checked against the display descriptions of TransportTypeEnum, not
				// its codes.
				String transportType = (String) travelerMap.get("travelertransporttype");
				List<String> list = TransportTypeEnum.getTransportDescList();
				if (!list.contains(transportType)) {
					checkFlag = false;
					ExcelHelper
							.setErrorMessage(row, extraFieldMap.get("travelertransporttype"),
									ResManager.loadKDString(
											"交通工具类型应该是飞机、火车、长途汽车、公共交通、出租车、汽车、船舶、其他中的一种",
											"OriginalBillImportPlugin_275", "imc-sim-formplugin",
											new Object[0]),
									errMap);
				}

				// A seat class is required only for flight, train and ship. Other transport types
				// skip both the emptiness check and the match check.
				if (TransportTypeEnum.FLIGHT.getDesc().equals(transportType)
						|| TransportTypeEnum.TRAIN.getDesc().equals(transportType)
						|| TransportTypeEnum.SHIP.getDesc().equals(transportType)) {
					if (this.checkMapValueNull(travelerMap, "travelerseatclass")) {
						checkFlag = false;
						ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"),
								ResManager.loadKDString("等级不能为空", "OriginalBillImportPlugin_276",
										"imc-sim-formplugin", new Object[0]),
								errMap);
					} else {
						String seatClass = (String) travelerMap.get("travelerseatclass");
						// The allowed seat names depend on the transport description. A seat class
						// that is valid for train fails when the type is flight.
						List<String> seatClassList = SeatClassTypeEnum.getSeatClassNameByDesc(transportType);
						if (!seatClassList.contains(seatClass)) {
							checkFlag = false;
							ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"),
									ResManager.loadKDString("交通工具类与座位等级两者不匹配",
											"OriginalBillImportPlugin_277", "imc-sim-formplugin",
											new Object[0]),
									errMap);
						}
					}
				}
			}
		}
		// The description-to-code conversion runs only after every check has passed, because the
		// checks above compare against descriptions. Running it earlier would make valid rows fail
		// the enum lookups. It rewrites the travelers collection on billObject, not the imported
		// maps.
		if (checkFlag) {
			// 格式化“旅客运输服务”数据，卡片类型和交通工具类型分别用编码值存储
			dealFormatTravelerDataMethod(billObject);
		}
		return checkFlag;
	}

	/**
	 * Replaces the card type and transport type descriptions on each traveler entry with their
	 * enum codes.
	 */
	private void dealFormatTravelerDataMethod(DynamicObject billObject) {

		DynamicObjectCollection travelerCollection = billObject
				.getDynamicObjectCollection("travelers");
		for (DynamicObject travelerObject : travelerCollection) {
			String travelerCardType = travelerObject.getString("travelercardtype");
			travelerObject.set("travelercardtype", TravelerCardTypeEnum.getCodeByDesc(travelerCardType));

			String transportType = travelerObject.getString("travelertransporttype");
			travelerObject.set("travelertransporttype", TransportTypeEnum.getCodeByDesc(transportType));
		}
	}

	/**
	 * Validates the rules for a self-produced farm produce bill. The invoice type must be
	 * ALL_E_NORMAL, and each item must have policylogo "1", policy content "免税" and a zero tax
	 * rate.
	 */
	private boolean checkFarmProduceSale(Map<String, Object> originalBill, Map<String, FileField> fieldMap,
			Map<String, String> errMap, List<Map<String, Object>> itemList) {
		String invoiceType = (String) originalBill.get("invoicetype");
		boolean isSuccess = true;
		// A wrong invoice type does not stop item checking. Every failing cell is still marked,
		// and the bill-level error goes on the bill's own row.
		if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
			isSuccess = false;
			Row invoiceRow = (Row) originalBill.get("row");
			ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"),
					ResManager.loadKDString("该发票类型不支持自产农产品收购发票", "OriginalBillImportPlugin_309",
							"imc-sim-formplugin", new Object[0]),
					errMap);
		}
		if (itemList != null && !itemList.isEmpty()) {
			for (Map<String, Object> originalItemMap : itemList) {
				Row row = (Row) originalItemMap.get("row");
				BigDecimal taxRateDecimalValue = BigDecimal.TEN;
				try {
					taxRateDecimalValue = new BigDecimal((String) originalItemMap.get("taxrate"));
				} catch (Exception e) {
					// 税率无法解析时保留非零默认值，由下方税率校验报错
				}
				String policyLogo = (String) originalItemMap.get("policylogo");
				String policyContant = (String) originalItemMap.get("policycontants");
				// Only the exact string "1" passes. Blank or any other value is reported on the
				// item row.
				if (!"1".equals(policyLogo)) {
					ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"),
							ResManager.loadKDString("优惠政策标识必须为：享受", "OriginalBillImportPlugin_310",
									"imc-sim-formplugin", new Object[0]),
							errMap);
					isSuccess = false;
				}

				if (!"免税".equals(policyContant)) {
					ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
							ResManager.loadKDString("自产农产品销售发票优惠政策内容必须为免税",
									"OriginalBillImportPlugin_311", "imc-sim-formplugin", new Object[0]),
							errMap);
					isSuccess = false;
				}
				// compareTo ignores scale, so "0", "0.00" and "0.000" all pass. A missing taxrate
				// makes the BigDecimal constructor throw, which is caught, so a blank rate also
				// leaves the TEN default and fails here.
				if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
					ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"),
							ResManager.loadKDString("自产农产品销售发票税率必须为0",
									"OriginalBillImportPlugin_312", "imc-sim-formplugin", new Object[0]),
							errMap);
					isSuccess = false;
				}
			}
		}
		return isSuccess;

	}

	/**
	 * Reports items whose goods code is not a tobacco tax classification code.
	 */
	private boolean checkAllEleTobacco(Map<String, Object> originalBill, Map<String, FileField> fieldMap,
			Map<String, String> errMap, List<Map<String, Object>> itemList) {
		boolean checkTobacco = true;
		if (itemList != null && !itemList.isEmpty()) {
			for (Map<String, Object> originalItemMap : itemList) {
				String goodsCode = (String) originalItemMap.get("goodscode");
				Row row = (Row) originalItemMap.get("row");
				// The tobacco goods-code rule is applied only when the item's invoice type is not
				// an all-electronic type. An empty goods code is never reported here.
				if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString())) {
					if (StringUtils.isNotEmpty(goodsCode) && !TaxUtils.isTobaccoGoods(goodsCode)) {
						checkTobacco = false;
						ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
								ResManager.loadKDString("卷烟发票不能选择非卷烟税收分类编码",
										"OriginalBillImportPlugin_202", "imc-sim-formplugin", new Object[0]),
								errMap);
					}
				}
			}
		}
		return checkTobacco;
	}

	/**
	 * Validates the unit and quantity of a refined oil line.
	 */
	private boolean checkAllEleOil(Map<String, Object> originalBill, Map<String, FileField> fieldMap,
			Map<String, String> errMap) {
		boolean checkOil = true;
		String xmdw = (String) originalBill.get("unit");
		String rowtype = (String) originalBill.get("rowtype");
		// Rows whose rowtype is "1" skip both the unit and quantity checks.
		if (!"1".equals(rowtype)) {
			// The unit must be one of GoodsInfoConstant.getOilUnit() exactly. An empty unit is
			// reported with the same message.
			if (StringUtils.isEmpty(xmdw) || !Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(xmdw)) {
				ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("unit"),
						ResManager.loadKDString("请按要求填写单位。成品油只能使用“吨”或“升”为单位！",
								"OriginalBillImportPlugin_206", "imc-sim-formplugin", new Object[0]),
						errMap);
				checkOil = false;
			}
			String xmsl = (String) originalBill.get("num");
			// A quantity that compares equal to zero at any scale, such as "0.0", is rejected like
			// an empty one.
			if (StringUtils.isEmpty(xmsl) || 0 == BigDecimal.valueOf(0L).compareTo(new BigDecimal(xmsl))) {
				ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("num"),
						ResManager.loadKDString("请按要求填写数量。成品油明细的数量不能为空或者0",
								"OriginalBillImportPlugin_207", "imc-sim-formplugin", new Object[0]),
						errMap);
				checkOil = false;
			}
		}
		return checkOil;
	}

	/**
	 * Validates the mandatory freight transport fields for all-electronic freight service. It
	 * returns false if any check failed.
	 */
	private boolean checkAllEleFreight(Row row, Map<String, Object> originalBill,
			Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
		// 全电货物运输服务必录的字段校验
		boolean checkFreight = true;
		List<Map<String, Object>> freights = (List<Map<String, Object>>) originalBill
				.get("freights");

		// An empty freight list is reported on the specialtype cell of the bill row, not on the
		// row argument.
		if (CollectionUtils.isEmpty(freights)) {
			ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
					ResManager.loadKDString("特定业务类型为货物运输（数电票）-特定业务信息页-货物运输服务必填",
							"OriginalBillImportPlugin_208", "imc-sim-formplugin", new Object[0]),
					errMap);
			checkFreight = false;
		}

		// Each freight item must have start place, end place, transport type, license plate and
		// goods name. Every failure is recorded rather than stopping at the first one.
		for (Map<String, Object> freightItem : freights) {
			if (this.checkMapValueNull(freightItem, "startplace")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("startplace"),
						ResManager.loadKDString("起运地不能为空", "OriginalBillImportPlugin_209",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(freightItem, "endplace")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("endplace"),
						ResManager.loadKDString("到达地不能为空", "OriginalBillImportPlugin_211",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(freightItem, "transporttype")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"),
						ResManager.loadKDString("运输工具种类不能为空", "OriginalBillImportPlugin_213",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			} else {

				// The transport type is checked as imported, against
				// InvoiceAllESpecialCheckService.transportTypeSet, with no conversion.
				if (!InvoiceAllESpecialCheckService.transportTypeSet.contains(freightItem.get("transporttype"))) {
					checkFreight = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"),
							ResManager.loadKDString(
									"运输工具种类应该是铁路运输、公路运输、水路运输、航空运输、管道运输、其它运输工具中的一种",
									"OriginalBillImportPlugin_214", "imc-sim-formplugin", new Object[0]),
							errMap);
				}

			}
			if (this.checkMapValueNull(freightItem, "licenseplate")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("licenseplate"),
						ResManager.loadKDString("运输工具牌号不能为空", "OriginalBillImportPlugin_215",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(freightItem, "transportgoods")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("transportgoods"),
						ResManager.loadKDString("运输货物名称不能为空", "OriginalBillImportPlugin_217",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
		}
		return checkFreight;
	}

}
