package kd.imc.sim.formplugin.bill.originalbill;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 补全价税字段
     */
    private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitPrice, Map<String, Object> item, boolean isAllEle) {
        // hsbz "0" means the imported amount and unit price exclude tax; any other value,
        // including null, takes the tax-inclusive branch. The tax passed in is expected to come
        // from calcTax with the same hsbz.
        if ("0".equals(hsbz)) {
            // 填入公式生成的价税合计
            BigDecimal taxAmount = new BigDecimal(amountStr)
                    .add(new BigDecimal(tax));
            item.put("taxamount", taxAmount.toPlainString());
            // 导入的金额设置为不含税金额
            item.put("amount", amountStr);
            item.put("unitprice", unitPrice);
            // num and taxrate must already be numeric strings, because they are parsed even when
            // the unit price is blank.
            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            // The other unit price is derived only when one was imported; otherwise only the
            // amounts are filled in.
            if (!StringUtils.isBlank(unitPrice)) {
                // 计算含税单价
                BigDecimal taxUnitPriceByBHS = PriceHelper.getTaxUnitPriceByBHS(new BigDecimal(taxRate), numBig, taxAmount, new BigDecimal(unitPrice), isAllEle);
                item.put("taxunitprice", taxUnitPriceByBHS.toPlainString());
            }
        } else {
            // For tax-inclusive input, the imported amount becomes taxamount and the excluding-tax
            // amount is amount minus tax, e.g. 113.00 with tax 13.00 gives amount 100.00.
            BigDecimal amount = new BigDecimal(amountStr)
                    .subtract(new BigDecimal(tax));
            item.put("taxamount", amountStr);
            // 导入的金额设置为不含税金额
            item.put("amount", amount.toPlainString());
            item.put("taxunitprice", unitPrice);
            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            if (!StringUtils.isBlank(unitPrice)) {
                // 导入的价格为含税单价
                BigDecimal unitPriceByHS = PriceHelper.getUnitPriceByHS(new BigDecimal(taxRate), numBig, amount, new BigDecimal(unitPrice), isAllEle);
                item.put("unitprice", unitPriceByHS.toPlainString());
            }
        }
    }

    /**
     * 计算税额
     */
    private BigDecimal calcTax(String taxRateStr, String hsbz, String amountStr, String deductionStr) {
        BigDecimal taxRate = new BigDecimal(taxRateStr);
        // The deduction is subtracted before the tax is worked out, so tax is charged only on the
        // remainder; a blank deduction counts as zero. A non-numeric rate, amount or deduction
        // makes new BigDecimal throw.
        BigDecimal amount = new BigDecimal(amountStr)
                .subtract(StringUtils.isBlank(deductionStr) ? BigDecimal.ZERO : new BigDecimal(deductionStr));
        BigDecimal tax;
        // For a price that excludes tax, tax = amount * rate, rounded half-up to 2 places; at the
        // 1.5% rate the product is divided by 1.035, so 100.00 at 0.015 gives 1.50 / 1.035 = 1.45.
        if ("0".equals(hsbz)) {
            tax = amount
                    .multiply(taxRate)
                    .divide("0.015".equals(taxRateStr) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP);
        } else {
            // For a price that includes tax, tax = amount * rate / (1 + rate), e.g. 113.00 at 0.13
            // gives 13.00; at the 1.5% rate the divisor is 1.05 (the 5% base rate), so 105.00
            // gives 1.50, not 105 * 0.015 / 1.015.
            tax = amount
                    .multiply(taxRate)
                    .divide(BigDecimal.ONE.add("0.015".equals(taxRateStr) ? new BigDecimal("0.05") : taxRate), 2, BigDecimal.ROUND_HALF_UP);
        }
        return tax;
    }

    /**
     * 校验优惠政策标识 + 税率
     */
    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> itemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        Row row = (Row) itemMap.get("row");
        String taxRate = (String) itemMap.get("taxrate");
        String invoiceType = (String) itemMap.get("invoicetype");
        String zzstsgl = (String) itemMap.get("policycontants");
        String taxpremark = (String) itemMap.get("policylogo");

        // This check runs before the blank-rate check, so a blank rate cannot reach new BigDecimal
        // here; it relies on the rate being written exactly as "0.015", and "0.0150" is not
        // matched.
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "0.015".equals(taxRate) && ("0".equals(taxpremark) || !ZzstsglEnum.TEN.getDescription().equals(zzstsgl))) {
            // 数电票税率为1.5%时，必须享受优惠政策且优惠政策内容须为减按1.5%计征
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率为减按1.5,优惠政策必须为享受,优惠政策内容必须为按5%%简易征收减按1.5%%计征", "OriginalBillImportPlugin_321", "imc-sim-formplugin"), errMap);
        }

        // Every failed rule records its own message, and flag stays false, so one row can collect
        // several errors before this returns.
        if (StringUtils.isBlank(taxRate)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率不能为空", "OriginalBillImportPlugin_179", "imc-sim-formplugin"), errMap);
        } else if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
            //选择0税率时，发票种类为纸质专票或电子专票
            if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                    || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("0税率不允许开专票", "OriginalBillImportPlugin_180", "imc-sim-formplugin"), errMap);
            }
            // With a zero rate and policy flag "0", the policy content is set to the ordinary
            // zero-rate value in both the local variable and the map, so the final branch below
            // keeps it.
            if ("0".equals(taxpremark)) {
                // 优惠政策标识为0，则优惠政策内容为普通零税率
                zzstsgl = "普通零税率";
                itemMap.put("policycontants", "普通零税率");
            } else if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种", "OriginalBillImportPlugin_185", "imc-sim-formplugin"), errMap);
            }
        } else if ("1".equals(taxpremark)
                && ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl))) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠内容不合法", "OriginalBillImportPlugin_186", "imc-sim-formplugin"), errMap);
        }
        // "1"享受优惠政策
        if ("1".equals(taxpremark)) {
            if (StringUtils.isBlank(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空", "OriginalBillImportPlugin_187", "imc-sim-formplugin"), errMap);
            }
        }
        // 明细行税率不为0，不使用优惠政策内容
        else if ((StringUtils.isBlank(taxRate) || BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0)) {
            itemMap.put("policycontants", "");
        }
        return flag;
    }

    /**
     * 校验单据主体信息
     */
    private void checkOrigianlBillMain(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap) {
        Object isElePaper;
        String buyerProperty;

        checkNull(errMap, originalBill, fieldMap.get("buyername"));

        String invoiceType = (String) originalBill.get("invoicetype");
        // 是否电子纸票
        isElePaper = originalBill.get("iselepaper");
        // 购方属性
        buyerProperty = (String) originalBill.get("buyerproperty");
        // buyerproperty "0" is checked here as an enterprise buyer whose tax number must be well
        // formed when given, and is required except on common invoices; "1" is an individual
        // buyer, who may not take a special invoice and whose number is checked only if present.
        if ("0".equals(buyerProperty)) {
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                checkTaxNo(errMap, originalBill, fieldMap.get("buyertaxno"), true);
                // 判断纳税人识别号格式
                if (!RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方纳税人识别号格式不正确", "OriginalBillImportPlugin_188", "imc-sim-formplugin"), errMap);
                }
            } else {
                // 普通发票的购方纳税人识别号可以为空
                if (!InvoiceUtils.isCommonInvoice(invoiceType)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方纳税人识别号不能为空", "OriginalBillImportPlugin_189", "imc-sim-formplugin"), errMap);
                }
            }
        } else if ("1".equals(buyerProperty)) {
            if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                // 个人不允许开专票
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerproperty"), ResManager.loadKDString("个人不允许开专票", "OriginalBillImportPlugin_190", "imc-sim-formplugin"), errMap);
            }
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh((String) originalBill.get("buyertaxno"), true)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方身份证号格式不正确", "OriginalBillImportPlugin_191", "imc-sim-formplugin"), errMap);
            }
        }
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            checkNull(errMap, originalBill, fieldMap.get("buyerbank"));
            checkNull(errMap, originalBill, fieldMap.get("buyeraddr"));
        }
        // Seller bank and address are required only when the invoice is neither an all-electronic
        // invoice nor an electronic paper invoice.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            // 销方信息
            checkNull(errMap, originalBill, fieldMap.get("salerbank"));
            checkNull(errMap, originalBill, fieldMap.get("saleraddr"));
        }

        // 校验手机号码
        String buyerPhone = (String) originalBill.get("buyerphone");
        // The phone format is enforced only when the organisation's message setting asks for phone
        // checks, so an invalid number can pass for other orgs.
        if (StringUtils.isNotBlank(buyerPhone)
                && !StringUtils.isPhoneNumberValid(buyerPhone)
                && MsgAuthSettingCacheHelper.isCheckPhone(RequestContext.get().getOrgId())) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"),
                    ResManager.loadKDString("交付手机格式错误，请填写正确的手机格式", "OriginalBillImportPlugin_192", "imc-sim-formplugin"), errMap);
        }

        String buyerEmail = (String) originalBill.get("buyeremail");
        if (StringUtils.isNotBlank(buyerEmail)) {
            // Addresses are separated by ";" and at most 10 are allowed; only the first bad
            // address is reported because the loop stops there.
            String[] emails = buyerEmail.split(";");
            if (emails.length <= 10) {
                for (String e : emails) {
                    if (!StringUtils.isEmail(e)) {
                        ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                                ResManager.loadKDString("'交付邮箱'格式错误", "OriginalBillImportPlugin_194", "imc-sim-formplugin"), errMap);
                        break;
                    }
                }
            } else {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                        ResManager.loadKDString("'交付邮箱'不能超过10个", "OriginalBillImportPlugin_193", "imc-sim-formplugin"), errMap);
            }
        }
    }

    private boolean checkAllEleSpecialType(Map<String, String> errMap, Map<String, Object> originalBill,
                                           DynamicObject billObject, Map<String, FileField> extraFieldMap,
                                           Map<String, FileField> fieldMap, List<Map<String, Object>> itemList) {

        boolean checkFlag = true;
        String invoiceType = (String) originalBill.get("invoicetype");
        String specialType = (String) originalBill.get("specialtype");
        // 是否电子纸票
        Object isElePaper = originalBill.get("iselepaper");
        if (InvoiceUtils.isAllEInvoice(invoiceType)
                || AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                Row row = (Row) originalBill.get("extra_row");
                // Special business types need a matching row on sheet 2; without it nothing else
                // can be checked, so this returns at once.
                if (row == null) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("billno"), ResManager.loadKDString("表“2-特定业务信息”没有对应的开票申请编号","OriginalBillImportPlugin_268","imc-sim-formplugin"), errMap);
                    checkFlag = false;
                    return checkFlag;
                }
                // flag is cast straight to Boolean, so it must be set before this method runs;
                // null here would throw.
                Object flag = originalBill.get("flag");
                if (!(Boolean) flag) {
                    checkFlag = false;
                }
                String simpleAddress = (String) originalBill.get("simpleaddress");
                if (StringUtils.isNotBlank(simpleAddress)) {
                    DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                            new QFilter("name", "=", simpleAddress).toArray());
                    if (adminDivision == null) {
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),
                                String.format(ResManager.loadKDString("%s不正确", "OriginalBillImportPlugin_196", "imc-sim-formplugin"),
                                        "E03".equals(specialType) ? ResManager.loadKDString("建筑服务发生地", "OriginalBillImportPlugin_197", "imc-sim-formplugin") : ResManager.loadKDString("不动产地址", "OriginalBillImportPlugin_198", "imc-sim-formplugin")), errMap);
                        // The address is marked "error" so later steps can tell that the lookup
                        // failed; on success the division key, not the name, is stored on the
                        // bill.
                        originalBill.put("simpleaddress", "error");
                        checkFlag = false;
                    }else {
                        billObject.set("simpleaddress",adminDivision.getPkValue());
                    }
                }
                // Types other than those listed fall through with no extra checks.
                switch (specialType) {
                    case "E03":
                        if (!checkAllEleBuildType(specialType, row, originalBill, extraFieldMap, errMap))
                            checkFlag = false;
                        break;
                    case "E06":
                        if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap))
                            checkFlag = false;
                        break;
                    case "E05":
                        if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap))
                            checkFlag = false;
                        break;
                    case "E04":
                        if (!checkAllEleFreight(row, originalBill, extraFieldMap, errMap,fieldMap))
                            checkFlag = false;
                        break;
                    case "E01": // 石油石化
                        if (!checkAllEleOil(originalBill, fieldMap, errMap)) {
                            checkFlag = false;
                        }
                        break;
                    case "E18": // 烟草
                        if (!checkAllEleTobacco(originalBill, fieldMap, errMap, itemList)) {
                            checkFlag = false;
                        }
                        break;
                    case "E12": // 农产品销售
                        if (!checkFarmProduceSale(originalBill, fieldMap, errMap, itemList)) {
                            checkFlag = false;
                        }
                        break;
                    case "E09":
                        // For E09 an all-empty traveler section counts as valid and skips the
                        // traveler checks.
                        boolean flag1 = checkTravelerIsAllNull(originalBill);
                        if(flag1){
                            checkFlag = true ;
                            break;
                        }else{
                            if (!checkAllEleTraveler(row, originalBill, billObject, extraFieldMap, errMap,fieldMap)){
                                checkFlag = false;
                            }
                        }
                        break;

                    case "E07":
                        if (!checkAllEleVesselVehiche(row, originalBill, billObject, extraFieldMap, errMap,fieldMap)) {
                            checkFlag = false;
                        }
                        // The ship period date is set only if no earlier check in this method has
                        // failed, since checkFlag also carries the results above.
                        if(checkFlag){
                            setVesselVehicheShipPeriodDateMethod(originalBill, billObject);
                        }
                        break;
                    default:
                        break;
                }

                // Only lines with rowtype "2" are counted as goods lines when enforcing the
                // one-line limit.
                if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
                    // 只允许一行商品行
                    long itemLineNum = billObject
                            .getDynamicObjectCollection("sim_original_bill_item")
                            .stream().filter(item -> "2".equals(item.getString("rowtype"))).count();
                    if (itemLineNum > 1) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                                String.format(ResManager.loadKDString("%s只允许有一行商品行", "OriginalBillImportPlugin_199", "imc-sim-formplugin")
                                        , InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)), errMap);
                    }
                }

            }
        } else {
            // 纸票 校验不允许开特定业务
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                        String.format(ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】", "OriginalBillImportPlugin_260", "imc-sim-formplugin"),
                                InvoiceType.getDescription(invoiceType),
                                InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)), errMap);
                checkFlag = false;
            }
        }
        return checkFlag;
    }

}
