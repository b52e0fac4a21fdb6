package kd.imc.sim.formplugin.bill.originalbill;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.invoice.ReductionTaxTypeEnum;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin
		implements SimFormPluginConstellationUntrans {

	/**
	 * 填充购销方数据
	 * @param map
	 * @param info
	 */
	private void fillInSaleAndBuyerData(Map<String,Object> map, SaleAddrAndPayeeDTO info,Map<String, DynamicObject> bueryAddrMap) {

		//填充购方数据
		String buyertaxno = "";
		String buyerbank = "";
		String buyeraddr = "";
		String buyerphone = "";
		String buyeremail = "";
		boolean isPerson = "1".equals(map.get("buyerproperty"));

		String buyername = (String) map.get("buyername");
		//保存缓存原始数据
		fillInMapValue(map, "oribuyername", buyername);
		fillInMapValue(map, "oribuyeraddr", map.get("buyeraddr"));
		fillInMapValue(map, "oribuyerbank", map.get("buyerbank"));

		// For a personal buyer (property "1"), only phone and email are taken from the stored
		// title. Tax number, bank and address stay blank even if the stored title has them.
		DynamicObject obj = bueryAddrMap.get(buyername);
		if (obj != null) {
			if (!isPerson) {
				buyertaxno = obj.getString("taxno");
				buyerbank = obj.getString("openingbank");
				buyeraddr = obj.getString("addr");
			}
			buyerphone = obj.getString("mobilephone");
			buyeremail = obj.getString("email");
		}

		// These overwrite the sheet's buyer address and bank, which is why the originals were
		// copied to the ori* keys first.
		fillInMapValue(map, "buyertaxno", buyertaxno);
		fillInMapValue(map, "buyeraddr", buyeraddr);
		fillInMapValue(map, "buyerbank", buyerbank);
		fillInMapValue(map, "buyerphone", buyerphone);
		fillInMapValue(map, "buyeremail", buyeremail);

		//填充销方数据
		fillInMapValue(map, "salername", info.getSaleName());
		fillInMapValue(map, "salertaxno", info.getSaleTaxNo());
		fillInMapValue(map, "saleraddr", info.getInvoiceAddr());
		fillInMapValue(map, "salerbank", info.getOpenUserBank());
	}

	/**
	 * 将导入界面上数据转换为数据库存储数据形式
	 * @param map
	 */
	private void convertExcelDataToDbData(Map<String, Object> map) {

		//发票类型
		String invoiceType = (String) map.get("invoicetype");
		invoiceType = InvoiceType.getCodeByDesc(invoiceType);
		// An unrecognised or blank description falls back to the all-electronic special invoice
		// type.
		map.put("invoicetype", StringUtils.isNotBlank(invoiceType) ? invoiceType : InvoiceType.ALL_E_SPECIAL.getTypeCode());

		//是否含税标识
		String hsbz = (String) map.get("hsbz");
		hsbz = (String) InvoiceConstant.HSBZ_MAP.get(hsbz);
		map.put("hsbz", StringUtils.isNotBlank(hsbz) ? hsbz : "1");

		//购买方属性
		String buyerProperty = (String) map.get("buyerproperty");
		buyerProperty = (String) InvoiceConstant.BUYER_PROPERTY_MAP.get(buyerProperty);
		map.put("buyerproperty", StringUtils.isNotBlank(buyerProperty) ? buyerProperty : "0");

		//行性质
		String rowType = (String) map.getOrDefault("rowtype", "普通商品行");
		rowType = (String) InvoiceConstant.ROWTYPE_MAP.get(rowType);
		map.put("rowtype", StringUtils.isNotBlank(rowType) ? rowType : "2");

		//税收优惠政策
		String taxpremark = (String) map.get("policylogo");
		taxpremark = (String) InvoiceConstant.TAXPREMARK_MAP.get(taxpremark);
		map.put("policylogo", StringUtils.isNotBlank(taxpremark) ? taxpremark : "");

		//税率
		String taxRate = (String) map.get("taxrate");
		// 将百分比税率转为小数税率入库例如9%转换为0.09、3%转换为0.03
		if (StringUtils.isNotBlank(taxRate)) {
			map.put("taxrate", TaxRateUtil.convertTaxRate(taxRate));
		}
		//折扣金额
		String discountAmount = (String) map.get("discountamount");
		// Non-numeric or blank discount amounts are cleared so the derivation below can fill them
		// in.
		if (!BigDecimalUtil.isNumber(discountAmount)) {
			map.put("discountamount", "");
		}

		//折扣率
		String discountRate = (String) map.get("discountrate");
		if (StringUtils.isNotBlank(discountRate)) {
			if (BigDecimalUtil.isNumber(discountRate)) {
				discountRate = TaxRateUtil.convertTaxRate(discountRate);
			} else {
				discountRate = "";
			}
			map.put("discountrate", discountRate);
		}
		//未填充折扣金额时按折扣率计算折扣金额
		String amount = (String) map.get("amount");
		// Runs only when the sheet gave no discount amount, the discount rate survived conversion,
		// and an amount is present. Worked example: amount 100 with rate 0.1 gives 10.0, which is
		// negated to -10.0. A zero or negative amount keeps the product's sign. The local
		// discountAmount still holds the raw cell text, so a non-numeric amount that was already
		// blanked in the map is not recomputed here.
		if (StringUtils.isBlank(discountAmount) && StringUtils.isNotBlank(discountRate) && StringUtils.isNotBlank(amount)) {
			//折扣金额=金额*折扣率
			discountAmount = new BigDecimal(amount).multiply((new BigDecimal(discountRate))).toString();
			//金额为正时折扣金额取负
			if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) > 0) {
				discountAmount = new BigDecimal(discountAmount).negate().toString();
			}
			map.put("discountamount", discountAmount);
		}
		//差额征收扣除额
		String deduction = (String) map.get("deduction");
		if (StringUtils.isNotBlank(deduction)) {
			if (BigDecimalUtil.isNumber(deduction)) {
				map.put("deduction", BigDecimalUtil.transToPoint(deduction));
			} else {
				map.put("deduction", "");
			}

		}
		// Replaced unconditionally, so a blank or unknown description is stored as whatever
		// getCodeByExcelDescription returns.
		map.put("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String) map.get("specialtype")));

		// This tests the converted type code, not the sheet text, so the fallback default set
		// above is not seen here. Only all-electronic invoices keep a mapped taxation style; every
		// other type is forced to "0".
		if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
			map.put("taxationstyle", "0");
		} else {
			// 征收方式, 数字电票时才有
			String taxedType = (String) map.getOrDefault("taxationstyle", "0");
			taxedType = (String) InvoiceConstant.TAXEDTYPE_MAP.get(taxedType);
			map.put("taxationstyle", StringUtils.isNotBlank(taxedType) ? taxedType : "0");
		}
		String coalTypeCode=(String) map.get("coaltypecode");//煤炭种类代码
		if (StringUtils.isNotBlank(coalTypeCode)){
			map.put("coaltypecode", CoalTypeCodeEnum.getCodeByDesc(coalTypeCode));
		}
		String reductionTaxType=(String) map.get("reductiontaxtype");//减按计税代码
		// Also unconditional, unlike coaltypecode, which is only converted when it is non-blank.
		map.put("reductiontaxtype", ReductionTaxTypeEnum.getCodeByDesc(reductionTaxType));
	}

   	/**
   	 * 下载模板
   	 */
	protected void downloadTemplate() {
		downloadTemplate("excel_templates", "开票申请单导入模板.xlsx", "originalBill.json");
	}
	
	/**
	 * 填充组织信息  id number
	 * @param list
	 */
	private void fillOrgInfo(List<Map<String, Object>> list) {
		
		Set<String> orgCodeSet = new HashSet<>(1);
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			if (StringUtils.isNotBlank(map.get("orgcode"))) {
				orgCodeSet.add(map.get("orgcode") + "");
			}
		}
		
		// One batched query for all distinct org codes instead of one per row. A code with no
		// matching org leaves orgid null on its row.
		Map<Object, DynamicObject> receiverObj = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number",
				new QFilter("number", "in", orgCodeSet).toArray());
		Map<String, Long> orgMap = new HashMap<>(1);
		for (DynamicObject org : receiverObj.values()) {
			orgMap.put(org.getString("number"), org.getLong("id"));
		}
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			if (StringUtils.isNotBlank(map.get("orgcode"))) {
				map.put("orgid", orgMap.get(map.get("orgcode")));
			}else {
				// Rows without an org code fall back to the current user's org.
				map.put("orgid", RequestContext.get().getOrgId());
			}
		}
	}
	
	/**
	 * Only the first extra row supplies coal quality, so extraBillList must be non-empty.
	 */
	private void fillInAlleCoalQuality(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
		originalBill.put("coalheat", extraBillList.get(0).get("coalheat"));
		originalBill.put("totalsulfurindry", extraBillList.get(0).get("totalsulfurindry"));
		originalBill.put("dryashfreevolatilematter", extraBillList.get(0).get("dryashfreevolatilematter"));
	}
	
	private boolean checkAllEleCoalQuality(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill,
			Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
		boolean checkFlag = true;
		// The quality fields are checked only when a coal type code is present. Each value longer
		// than 10 characters records an error against the extra row, and all three are checked
		// before returning.
		if(StringUtils.isNotEmpty((String) originalBill.get("coaltypecode"))){
			Row row = (Row)originalBill.get("extra_row");
			if (StringUtils.isNotEmpty((String) originalBill.get("coalheat")) &&  ((String) originalBill.get("coalheat")).length() > 10 ) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("coalheat"), ResManager.loadKDString("煤炭质量信息每千克煤炭发热量(千卡)长度不能超过10个字符", "OriginalBillImportPlugin_318", "imc-sim-formplugin", new Object[0]), errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("totalsulfurindry")) &&  ((String) originalBill.get("totalsulfurindry")).length() > 10 ) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("totalsulfurindry"), ResManager.loadKDString("煤炭质量信息干基全硫(%)长度不能超过10个字符", "OriginalBillImportPlugin_319", "imc-sim-formplugin", new Object[0]), errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("dryashfreevolatilematter")) &&  ((String) originalBill.get("dryashfreevolatilematter")).length() > 10 ) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("dryashfreevolatilematter"), ResManager.loadKDString("煤炭质量信息干燥无灰基挥发分(%)长度不能超过10个字符", "OriginalBillImportPlugin_320", "imc-sim-formplugin", new Object[0]), errMap);
			}
		}
		return  checkFlag;
	}
	
	
	private Map<String, DynamicObject> getBueryAddrMap(Map<Long, Map<String, DynamicObject>> orgBueryAddrMap, long orgId,
			String buyerName) {
		Map<String, DynamicObject> bueryAddrMap = new HashMap<>(4);

		DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgId);
		// If the org has no title setting or it is not marked complete, a fresh empty map is
		// returned and nothing is cached. The caller then leaves buyer tax number, address, bank,
		// phone and email blank.
		if (null == invTitleSetting || !invTitleSetting.getBoolean("iscomplete")) {
			return bueryAddrMap;
		}

		// Per-org cache shared across rows. The lookup result is stored even when it is null, so a
		// buyer name that is not found is not queried again for the same org.
		if (orgBueryAddrMap.containsKey(orgId)) {
			bueryAddrMap = orgBueryAddrMap.get(orgId);
		}
		if (!bueryAddrMap.containsKey(buyerName)) {
			bueryAddrMap.put(buyerName, InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(orgId, buyerName));
			orgBueryAddrMap.put(orgId, bueryAddrMap);
		}
		return bueryAddrMap;
	}
   	
}
