package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

/**
 * 原始票据导入插件
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
	/**
	 * Validates the real-estate detail rows of one imported bill for special type E05 or E06.
	 * Every rule is checked, so a single row can collect several errors instead of stopping at the
	 * first. Returns false if any rule failed.
	 */
	private boolean checkAllEleEstateSaleType(DynamicObject billObject,String specialType, Map<String, Object> originalBill,
			Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
		boolean checkEstate = true;
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> estatesales = (List<Map<String, Object>>) originalBill.get("estatesales");
        String specialTypeStr = InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType);
		if(CollectionUtils.isEmpty(estatesales)) {
			checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"),fieldMap.get("specialtype"),
             ResManager.loadKDString("特定业务类型为%1$s（数电票）-特定业务信息页-%1$s必填", "OriginalBillImportPlugin_282", "imc-sim-formplugin", specialTypeStr),errMap);
		}
		// Only item rows whose rowtype is "2" are counted. Each real-estate detail must pair with
		// one of them, so three such rows need exactly three estatesales entries.
		long itemSize = billObject.getDynamicObjectCollection("sim_original_bill_item").stream()
				.filter(item -> "2".equals(item.getString("rowtype"))).count();
		// This check runs even when the list was already reported empty. An empty list against
		// nonzero matching rows adds a second error.
		if(estatesales.size() != itemSize) {
			checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"),fieldMap.get("specialtype"),
             ResManager.loadKDString("特定业务类型为%1$s（数电票）-特定业务信息页-%1$s明细与商品行明细行不一致", "OriginalBillImportPlugin_287", "imc-sim-formplugin", specialTypeStr),errMap);
		}
		// The co-buyer rules apply only to E05, and only when the flag is exactly "1".
		if ("E05".equals(specialType)) {
			// Concatenating with "" turns a missing flag into the text "null". That value never
			// equals "1", so the co-buyer checks are skipped.
			String cobuyerflag = originalBill.get("cobuyerflag") + "";
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> cobuyers = (List<Map<String, Object>>) originalBill.get("cobuyers");
			if (("1".equals(cobuyerflag)) && CollectionUtils.isEmpty(cobuyers)) {
				checkEstate = false;
	            ExcelHelper.setErrorMessage((Row) originalBill.get("row"),fieldMap.get("specialtype"),
	             ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-多方共同购买标志为是时共同购买方信息必填", "OriginalBillImportPlugin_283", "imc-sim-formplugin"),errMap);
			}
			if (("1".equals(cobuyerflag)) && !CollectionUtils.isEmpty(cobuyers)) {
				// Each co-buyer error is attached to that co-buyer's own extra sheet row, not the
				// bill's main row. This lets the user find the failing line.
				for (int i = 0; i < cobuyers.size(); i++) {
					Map<String, Object> cobuyerMap = cobuyers.get(i);
					Row extraRow = (Row) cobuyerMap.get("extra_row");
					if (checkMapValueNull(cobuyerMap, "cobuyer")) {
						checkEstate = false;
			            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyer"),
			                    ResManager.loadKDString("共同购买方不能为空", "OriginalBillImportPlugin_284", "imc-sim-formplugin"), errMap);
					}
					if (checkMapValueNull(cobuyerMap, "cobuyercardtype")) {
						checkEstate = false;
			            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardtype"),
			                    ResManager.loadKDString("证件类型不能为空", "OriginalBillImportPlugin_285", "imc-sim-formplugin"), errMap);
					}
					if (checkMapValueNull(cobuyerMap, "cobuyercardno")) {
						checkEstate = false;
			            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardno"),
			                    ResManager.loadKDString("证件号码不能为空", "OriginalBillImportPlugin_286", "imc-sim-formplugin"), errMap);
					}
				}
			}
		}
		// These rules apply to every detail regardless of type. The E05 and E06 blocks below add
		// type-specific rules. Error fields are looked up by a key with the special type as
		// suffix, so extraFieldMap must hold an entry per type.
		for (int i = 0; i < estatesales.size(); i++) {
			Map<String, Object> estatesaleMap = estatesales.get(i);
	        Row extraRow = (Row) estatesaleMap.get("extra_row");
	        if (checkMapValueNull(estatesaleMap, "saleprincename")) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_"+specialType),
		             ResManager.loadKDString("不动产地址不能为空", "OriginalBillImportPlugin_219", "imc-sim-formplugin"),errMap);
	        }
	        // The raw value is read before the null check because the length rule below reuses it.
	        String detailAddress = (String) estatesaleMap.get("saledetailaddress");
	        if (checkMapValueNull(estatesaleMap, "saledetailaddress")) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_"+specialType),
		             ResManager.loadKDString("不动产详细地址不能为空", "OriginalBillImportPlugin_220", "imc-sim-formplugin"),errMap);
	        } else if (!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_"+specialType),
		             ResManager.loadKDString("不动产详细地址必须包含“街、路、村、乡、镇、道、巷、号”等关键词之一", "OriginalBillImportPlugin_227", "imc-sim-formplugin"),errMap);
	        }
	        // The length rule is independent of the keyword rule: an 81-character address with no
	        // keyword gets both errors. This error is attached to the simple-address field, not
	        // the detail-address field.
	        if(Handle.isNotEmpty(detailAddress) && detailAddress.length() > 80) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_"+specialType),
			             ResManager.loadKDString("不动产详细地址长度限制为80字符", "OriginalBillImportPlugin_303", "imc-sim-formplugin"),errMap);
	        }
	        if (checkMapValueNull(estatesaleMap, "salecrosscitysign")) {
	        	checkEstate = false;
		         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("crosscitysign_"+specialType),
		             ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin"),errMap);
	        }
	        if (checkMapValueNull(estatesaleMap, "saleunit")) {
	        	checkEstate = false;
		         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_"+specialType),
		             ResManager.loadKDString("面积单位不能为空", "OriginalBillImportPlugin_231", "imc-sim-formplugin"),errMap);
	        } else {
	        	String areaUnit = (String) estatesaleMap.get("saleunit");
	        	// The unit must match an entry of the shared areaUnitSet exactly.
	        	if (!InvoiceCheckService.areaUnitSet.contains(areaUnit)) {
		        	checkEstate = false;
		            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_"+specialType),
		                    ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡关键词", "OriginalBillImportPlugin_232", "imc-sim-formplugin"), errMap);
	        	}
	        }

			if ("E05".equals(specialType)) {
				String approvedPrice = (String) estatesaleMap.get("assessmenttaxamount");
	        	// A blank or non-numeric value passes here. Only a parseable negative number such
	        	// as "-1.5" is rejected, and zero is allowed.
	        	if (StringUtils.isNotBlank(approvedPrice) && BigDecimalUtil.isNumber(approvedPrice)
	        			&& new BigDecimal(approvedPrice).compareTo(BigDecimal.ZERO) < 0) {
		        	checkEstate = false;
		            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("approvedprice_"+specialType),
		                    ResManager.loadKDString("核定计税价格不能小于0", "OriginalBillImportPlugin_238", "imc-sim-formplugin"), errMap);
	        	}
				String actualTurnover = (String) estatesaleMap.get("actualtotalamount");
	        	if (StringUtils.isNotBlank(actualTurnover) && BigDecimalUtil.isNumber(actualTurnover)
	        			&& new BigDecimal(actualTurnover).compareTo(BigDecimal.ZERO) < 0) {
		        	checkEstate = false;
		            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("actualturnover_"+specialType),
		                    ResManager.loadKDString("实际成交含税金额不能小于0", "OriginalBillImportPlugin_239", "imc-sim-formplugin"), errMap);
				}
			}
			// E06 requires the certificate number and both lease dates. Their order is not
			// compared here.
			if ("E06".equals(specialType)) {
				//不动产权证书/不动产权证号
		        if (checkMapValueNull(estatesaleMap, "saleestateid")) {
		        	checkEstate = false;
			         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("estateid_"+specialType),
			             ResManager.loadKDString("房屋产权证书/不动产权证号不能为空", "OriginalBillImportPlugin_233", "imc-sim-formplugin"),errMap);
		        }

				//租赁期起
		        if (checkMapValueNull(estatesaleMap, "leasestartdate")) {
		        	checkEstate = false;
			         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("startleasedate_"+specialType),
			             ResManager.loadKDString("租赁期起不能为空", "OriginalBillImportPlugin_234", "imc-sim-formplugin"),errMap);
		        }
				//租赁期止
		        if (checkMapValueNull(estatesaleMap, "leaseenddate")) {
		        	checkEstate = false;
			         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("endleasedate_"+specialType),
			             ResManager.loadKDString("租赁期止不能为空", "OriginalBillImportPlugin_235", "imc-sim-formplugin"),errMap);
		        }
			}
		}
		return checkEstate;
	}

    /**
     * Validates the building-service fields, which sit on the bill's main row rather than on extra
     * rows. Returns false if any rule failed.
     */
    private boolean checkAllEleBuildType(String specialType, Row row, Map<String, Object> originalBill,
    		Map<String, FileField> extraFieldMap, Map<String, String> errMap) {
        boolean checkBuild = true;
        if (checkMapValueNull(originalBill, "simpleaddress")) {
        	checkBuild = false;
	        ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_"+specialType),
	             ResManager.loadKDString("建筑服务发生地不能为空", "OriginalBillImportPlugin_240", "imc-sim-formplugin"),errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        // The combined length is checked only when simpleaddress is present, so a missing location
        // yields only the required-field error.
        if (checkBuild) {
        	// A missing detail address counts as zero length. For example, a 100-character
        	// location plus a 25-character detail gives 125, which exceeds 120 and fails.
        	String totalAddress = originalBill.get("simpleaddress") + (detailAddress == null ? "" : detailAddress);
			if (totalAddress.length() > 120) {
				checkBuild = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),
						ResManager.loadKDString("建筑服务发生地+发生地详细地址长度限制为120字符",
								"OriginalBillImportPlugin_241", "imc-sim-formplugin"),
						errMap);
			}
		}
        // The cross-city and name checks still run after an address failure, so all problems are
        // reported together.
        if (checkMapValueNull(originalBill, "crosscitysign")) {
        	checkBuild = false;
	         ExcelHelper.setErrorMessage(row, extraFieldMap.get("crosscitysign_"+specialType),
	             ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin"),errMap);
        }
        if (checkMapValueNull(originalBill, "buildingname")) {
        	checkBuild = false;
	         ExcelHelper.setErrorMessage(row, extraFieldMap.get("buildingname_"+specialType),
	             ResManager.loadKDString("建筑服务名称不能为空", "OriginalBillImportPlugin_242", "imc-sim-formplugin"),errMap);
        }
        return checkBuild;
    }

}
