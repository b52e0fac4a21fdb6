package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin
        implements SimFormPluginConstellationUntrans {

    private boolean checkMotorVehicle(List<Map<String, Object>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        for (Map<String, Object> originalBill : entry) {
            Row invoiceRow = (Row) originalBill.get("row");
            // Only E14 rows whose rowtype is not "1" are checked. Every failing field gets its own
            // error, and the method returns false if any row failed.
            if ("E14".equals(originalBill.get("specialtype"))
                    && !"1".equals(originalBill.get("rowtype"))) {
                if (!"08xdp".equals(originalBill.get("invoicetype"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"), ResManager.loadKDString("机动车只能开数电专票", "OriginalBillImportPlugin_278", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
                if (!"辆".equals(originalBill.get("unit"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("unit"), ResManager.loadKDString("机动车明细单位必填,且必须为“辆”", "OriginalBillImportPlugin_279", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
                if (StringUtils.isBlank(originalBill.get("unitprice"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("unitprice"), ResManager.loadKDString("机动车明细单价必填", "OriginalBillImportPlugin_280", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
                try {
                    // A missing num throws NullPointerException here, which this catch does not
                    // handle. A decimal such as "1.5" is reported as not an integer.
                    Integer.parseInt(originalBill.get("num").toString());
                } catch (NumberFormatException e) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车明细数量必填,且必须为整数", "OriginalBillImportPlugin_281", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 填入并校验特殊票种主卡数据
     */
    private void fillInAndCheckSpecialTypeData(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBillList)) {
            return;
        }

        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        // Only fully digital invoices or electronic-paper bills carry special-type extra sheets.
        // Other bills are left untouched.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }
        String taxedType = (String) originalBill.get("taxationstyle");
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedType)) {
            fillInAlleDeduction(originalBill, extraBillList);
        } else {
            // Bills without the deduction taxation style always get a deduction of "0", so the
            // field is never left empty for them.
            originalBill.put("deduction", "0");
        }
        if (StringUtils.isNotEmpty((String) originalBill.get("coaltypecode"))) {
            fillInAlleCoalQuality(originalBill, extraBillList);
        }

        // Only the first extra row is used for main-card fields. The list-valued types below
        // consume every row.
        Map<String, Object> extraBill = extraBillList.get(0);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBill)) {
            return;
        }

        String specialType = (String) originalBill.get("specialtype");
        //该票种不是全电票种
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return;
        }

        if (StringUtils.equals(specialType, "E04")) {
            originalBill.put("freights", extraBillList);
        } else if (StringUtils.equals(specialType, "E09")) {
            originalBill.put("travelers", extraBillList);
        } else if (StringUtils.equals(specialType, "E05")) {
            // The bill's flag is cleared as soon as any extra row has flag false. Every extra row
            // and the bill must already carry a Boolean flag, or unboxing fails.
            boolean flag = (boolean) originalBill.get("flag");
            List<Map<String, Object>> coBuyerList = new ArrayList<>(extraBillList.size());
            List<Map<String, Object>> estateSaleList = new ArrayList<>(extraBillList.size());
            String cobuyerFlag = "0";
            for (int i = 0; i < extraBillList.size(); i++) {
                if (!(boolean) extraBillList.get(i).get("flag")) {
                    flag = Boolean.FALSE;
                }
                // cobuyerflag is set to "1" as soon as any row answers "是", even when that row's
                // co-buyer fields are all empty and the row is skipped.
                if ("是".equals(extraBillList.get(i).get("cobuyerflag") + "")) {
                    cobuyerFlag = "1";
                    //如果共同购买方相关字段都是空,则不添加此行数据作为共同购买方信息
                    Map<String, Object> coBuyerMap = new HashMap<String, Object>();
                    // This continue also skips the estate-sale part of the same row. Property
                    // fields on a row marked as co-buyer with no co-buyer data are dropped.
                    if (Handle.isEmpty(extraBillList.get(i).get("cobuyer")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardtype")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardno"))) {
                        continue;
                    }
                    coBuyerMap.put("cobuyer", extraBillList.get(i).get("cobuyer"));
                    coBuyerMap.put("cobuyercardtype", TravelerCardTypeEnum.getCodeByDesc((String) extraBillList.get(i).get("cobuyercardtype")));
                    coBuyerMap.put("cobuyercardno", extraBillList.get(i).get("cobuyercardno"));
                    coBuyerMap.put("extra_row", extraBillList.get(i).get("row"));
                    coBuyerList.add(coBuyerMap);
                }

                Map<String, Object> estateSaleMap = new HashMap<String, Object>();
                // A row becomes an estate-sale entry only if at least one property field is
                // filled. Rows with only a cross-city sign are ignored.
                if (!Handle.isEmpty(extraBillList.get(i).get("estateid_E05")) || !Handle.isEmpty(extraBillList.get(i).get("simpleaddress_E05")) ||
                        !Handle.isEmpty(extraBillList.get(i).get("detailaddress_E05")) || !Handle.isEmpty(extraBillList.get(i).get("estatecode_E05")) || !Handle.isEmpty(extraBillList.get(i).get("onlinecontracteno")) ||
                        !Handle.isEmpty(extraBillList.get(i).get("landtaxno_E05")) || !Handle.isEmpty(extraBillList.get(i).get("approvedprice_E05")) || !Handle.isEmpty(extraBillList.get(i).get("actualturnover_E05")) || !Handle.isEmpty(extraBillList.get(i).get("areaunit_E05"))) {

                    estateSaleMap.put("saleestatecode", extraBillList.get(i).get("estatecode_E05"));
                    estateSaleMap.put("onlinecontracteno", extraBillList.get(i).get("onlinecontracteno"));

                    // A null address is concatenated as the text "null" before it is split.
                    String simpleAddress = extraBillList.get(i).get("simpleaddress_E05") + "";
                    Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                    estateSaleMap.put("saleprincename", adrressMap.get("province"));
                    estateSaleMap.put("salecityname", adrressMap.get("city"));

                    estateSaleMap.put("saledetailaddress", extraBillList.get(i).get("detailaddress_E05"));
                    estateSaleMap.put("salelandtaxno", extraBillList.get(i).get("landtaxno_E05"));

                    String crosscitysign = extraBillList.get(i).get("crosscitysign_E05") + "";
                    // Any value other than "是", including empty, maps to "0".
                    if ("是".equals(crosscitysign)) {
                        estateSaleMap.put("salecrosscitysign", "1");
                    } else {
                        estateSaleMap.put("salecrosscitysign", "0");
                    }
                    estateSaleMap.put("assessmenttaxamount", extraBillList.get(i).get("approvedprice_E05"));
                    estateSaleMap.put("actualtotalamount", extraBillList.get(i).get("actualturnover_E05"));
                    estateSaleMap.put("saleestateid", extraBillList.get(i).get("estateid_E05"));
                    estateSaleMap.put("saleunit", extraBillList.get(i).get("areaunit_E05"));

                    estateSaleMap.put("extra_row", extraBillList.get(i).get("row"));
                    estateSaleList.add(estateSaleMap);
                }
            }
            // The lists only ever receive non-null maps, so removing null leaves them unchanged.
            coBuyerList.remove(null);
            estateSaleList.remove(null);
            originalBill.put("estatesales", estateSaleList);
            originalBill.put("cobuyerflag", cobuyerFlag);
            originalBill.put("cobuyers", coBuyerList);
            originalBill.put("flag", flag);
        } else if (StringUtils.equals(specialType, "E07")) {
            originalBill.put("vehichevesselships", extraBillList);
        } else if (StringUtils.equals(specialType, "E06")) {
            boolean flag = (boolean) originalBill.get("flag");
            List<Map<String, Object>> estateLeaseList = new ArrayList<>(extraBillList.size());
            for (Map<String, Object> stringObjectMap : extraBillList) {
                if (!(boolean) stringObjectMap.get("flag")) {
                    flag = false;
                }
                //如果不动产相关字段都为空,则此数据不作为不动产信息
                Map<String, Object> estateLeaseMap = new HashMap<String, Object>();
                // carbrandno counts as a lease field, so a row with only a plate number still
                // produces a lease entry.
                if (Handle.isEmpty(stringObjectMap.get("estateid_E06")) && Handle.isEmpty(stringObjectMap.get("simpleaddress_E06")) &&
                        Handle.isEmpty(stringObjectMap.get("detailaddress_E06")) && Handle.isEmpty(stringObjectMap.get("startleasedate_E06")) && Handle.isEmpty(stringObjectMap.get("endleasedate_E06")) &&
                        Handle.isEmpty(stringObjectMap.get("crosscitysign_E06")) && Handle.isEmpty(stringObjectMap.get("areaunit_E06")) && Handle.isEmpty(stringObjectMap.get("carbrandno"))) {
                    continue;
                }
                estateLeaseMap.put("saleestateid", stringObjectMap.get("estateid_E06"));
                String simpleAddress = stringObjectMap.get("simpleaddress_E06") + "";
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                estateLeaseMap.put("saleprincename", adrressMap.get("province"));
                estateLeaseMap.put("salecityname", adrressMap.get("city"));
                estateLeaseMap.put("saledetailaddress", stringObjectMap.get("detailaddress_E06"));

                String crosscitysign = stringObjectMap.get("crosscitysign_E06") + "";
                if ("是".equals(crosscitysign)) {
                    estateLeaseMap.put("salecrosscitysign", "1");
                } else {
                    estateLeaseMap.put("salecrosscitysign", "0");
                }
                estateLeaseMap.put("saleunit", stringObjectMap.get("areaunit_E06"));
                estateLeaseMap.put("leasestartdate", stringObjectMap.get("startleasedate_E06"));
                estateLeaseMap.put("leaseenddate", stringObjectMap.get("endleasedate_E06"));
                estateLeaseMap.put("carbrandno", stringObjectMap.get("carbrandno"));
                estateLeaseMap.put("extra_row", stringObjectMap.get("row"));
                estateLeaseList.add(estateLeaseMap);
            }
            estateLeaseList.remove(null);
            // Lease entries are stored under the same "estatesales" key that E05 uses.
            originalBill.put("estatesales", estateLeaseList);
            originalBill.put("flag", flag);
        }

        Set<Map.Entry<String, Object>> entries = extraBill.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            // Keys suffixed with the special type, such as estateid_E05, are copied onto the bill
            // without the suffix. This may overwrite bill fields with the same base name.
            if (entry.getKey().endsWith(specialType)) {
                originalBill.put(entry.getKey().replace('_' + specialType, ""), entry.getValue());
            }
        }
        // extra_row records which sheet row supplied the main-card data, so errors can point back
        // to it.
        originalBill.put("extra_row", extraBill.get("row"));

        String crossCitySign = (String) originalBill.get("crosscitysign");
        if (StringUtils.isNotBlank(crossCitySign)) {
            // This normalises the crosscitysign copied from the suffixed keys: "是" becomes "1" and
            // any other non-blank value becomes "0".
            originalBill.put("crosscitysign", "是".equals(crossCitySign) ? "1" : "0");
        }
    }

    /**
     * 全电原始单据填入扣除信息，并汇总扣除金额
     */
    private void fillInAlleDeduction(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        BigDecimal sumDeduction = BigDecimal.ZERO;
        for (Map<String, Object> extraBill : extraBillList) {
            String deductionAmountStr = (String) extraBill.get("deductionamount");
            if (StringUtils.isNotBlank(deductionAmountStr)) {
                // A non-numeric deduction is blanked on its row and left out of the sum, so it
                // does not reject the import.
                if (BigDecimalUtil.isNumber(deductionAmountStr)) {
                    sumDeduction = sumDeduction.add(new BigDecimal(deductionAmountStr));
                } else {
                    extraBill.put("deductionamount", "");
                }
            }
        }
        originalBill.put("deductions", extraBillList);
        // The sum is written as plain text without trailing zeros. For example, 10.50 + 4.50 is
        // written as "15".
        originalBill.put("deduction", sumDeduction.stripTrailingZeros().toPlainString());
    }

    private void fillInOperator(Map<Object, Object> operatorNumberPkMap, Map<String, Object> originalBill) {
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        // The operator number is replaced with its primary key. A number not found in the map
        // becomes null.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            Object operatorNumber = originalBill.get("operator");
            if (operatorNumber != null) {
                originalBill.put("operator", operatorNumberPkMap.get(operatorNumber));
            }
        }
    }

    /**
     * 按明细金额占比将整单折扣金额分摊到当前明细行，最后一行取剩余未分摊金额
     */
    private Map<String, Object> addZKLineByAllDiscount(BigDecimal allDiscountAmount, BigDecimal totalAmount, BigDecimal totalTaxAmount, Map<String, Object> originalItemMap, String itemTaxRate, boolean isLastLine, BigDecimal surplusAllDiscountAmount) {
        Map<String, Object> newDiscountMap = new HashMap<>(originalItemMap.size());
        BigDecimal discountAmount;
        BigDecimal discountTax;
        BigDecimal discountTaxAmount;
        if ("1".equals(originalItemMap.get("hsbz"))) {
            BigDecimal itemTaxAmount = new BigDecimal(originalItemMap.get("taxamount").toString());
            // The last row takes whatever is still unallocated, so the rounded shares always add
            // up exactly to the whole-bill discount. The caller must carry the returned remaining
            // amount into the next call.
            if (isLastLine) {
                discountTaxAmount = surplusAllDiscountAmount;
            } else {
                // Non-last rows take a share of the whole-bill discount proportional to their
                // tax-inclusive amount, rounded to 2 places. Example: item 300 of total 1000 with
                // discount 50 gives 0.3 × 50 = 15.00.
                discountTaxAmount = itemTaxAmount.divide(totalTaxAmount, 20, RoundingMode.HALF_UP).multiply(allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
            // The net discount is derived from the tax-inclusive share, and the tax is the
            // difference between them. This keeps amount + tax equal to the tax-inclusive value
            // exactly. Example: 15.00 at rate 0.13 gives 15.00 / 1.13 = 13.27, so the tax is 1.73.
            discountAmount = discountTaxAmount.divide((BigDecimal.ONE.add(new BigDecimal(itemTaxRate))), 2, RoundingMode.HALF_UP);
            discountTax = discountTaxAmount.subtract(discountAmount);
        } else {
            BigDecimal itemAmount = new BigDecimal(originalItemMap.get("amount").toString());
            if (isLastLine) {
                discountAmount = surplusAllDiscountAmount;
            } else {
                discountAmount = itemAmount.divide(totalAmount, 20, RoundingMode.HALF_UP).multiply(allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
            // In tax-exclusive mode the tax is computed on the net share and added to it. Example:
            // 15.00 × 0.13 = 1.95, so the tax-inclusive value is 16.95.
            discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate)).setScale(2, RoundingMode.HALF_UP);
            discountTaxAmount = discountAmount.add(discountTax);
        }
        // The discount row starts as a copy of the item so that it keeps the item's other fields.
        // It then overrides the money fields after clearDiscountRowData.
        originalItemMap.forEach(newDiscountMap::put);
        clearDiscountRowData(newDiscountMap);
        newDiscountMap.put("tax", discountTax);
        newDiscountMap.put("amount", discountAmount);
        newDiscountMap.put("taxamount", discountTaxAmount);
        // The remaining undistributed discount is returned in the map, because reassigning the
        // parameter does not reach the caller.
        newDiscountMap.put("surplusAllDiscountAmount", surplusAllDiscountAmount);
        return newDiscountMap;
    }

    private DynamicObject saveOriginBillItem(Map<String, Object> originalBill, DynamicObjectCollection originBillItem, Map<String, Object> originalItemMap, int index) {
        DynamicObject billItem = originBillItem.addNew();
        DynamicObjectUtil.map2DynamicObject(originalItemMap, billItem);
        // Discount rows are saved as ordinary rows, with rowtype "2".
        if ("3".equals(originalItemMap.get("rowtype"))) {
            //折扣行统一当成普通行
            billItem.set("rowtype", "2");
        }
        // seq is 1-based, while index is 0-based.
        billItem.set("seq", index + 1);
        writeRemainAmount(originalBill, billItem);
        return billItem;
    }

}
