package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 判断折扣行
     */
    private void checkDiscount(Map.Entry<String, List<Map<String, Object>>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        List<Map<String, Object>> items = entry.getValue();
        // Assumes each group has at least one row; the first row decides the row-level checks and
        // carries most of the error messages.
        Map<String, Object> firstRow = items.get(0);
        String firstRowtype = (String) firstRow.get("rowtype");
        if ("1".equals(firstRowtype)) {
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                    fieldMap.get("rowtype"), ResManager.loadKDString("第一行不允许为折扣行", "OriginalBillImportPlugin_157", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String firstDiscountRate = (String) firstRow.get("discountrate");
        if (StringUtils.isNotBlank(firstDiscountRate)) {
            BigDecimal discountRate = new BigDecimal(firstDiscountRate);
            // The first row's discount rate must lie strictly between 0 and 1; both 0 and 1 are
            // rejected.
            if (discountRate.compareTo(BigDecimal.ONE) >= 0 || discountRate.compareTo(BigDecimal.ZERO) <= 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                        fieldMap.get("discountrate"), ResManager.loadKDString("折扣率不合法", "OriginalBillImportPlugin_158", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }

        // Starts at index 1 because each discount row is checked against the row just before it.
        for (int i = 1; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            String rowType = (String) item.get("rowtype");
            if ("1".equals(rowType)) {
                String amount = (String) item.get("amount");
                if (!StringUtils.isBlank(amount)) {
                    String taxRate = (String) item.get("taxrate");
                    Map<String, Object> preItem = items.get(i - 1);//上一行
                    String deductionStr = (String) preItem.get("deduction");//被折扣行的扣除额
                    //校验折扣行上一行是否是被折扣行
                    String preItemRowType = (String) preItem.get("rowtype");
                    String preItemAmount = StringUtils.isBlank(preItem.get("amount")) ? "0" : (String) preItem.get("amount");
                    //被折扣行的税率
                    String preTaxRate = (String) preItem.getOrDefault("taxrate", "");
                    // The row before a discount row (type "1") must be a discounted row: type "0"
                    // and type "1" are both rejected, and only other types reach the amount
                    // comparison.
                    if ("0".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是整单折扣行", "OriginalBillImportPlugin_159", "imc-sim-formplugin", new Object[0]), errMap);
                    } else if ("1".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是折扣行", "OriginalBillImportPlugin_160", "imc-sim-formplugin", new Object[0]), errMap);
                    } else {
                        //  折扣行金额 － 扣除额 不能大于 被折扣行金额 （绝对值）
                        BigDecimal calcAmount = StringUtils.isBlank(deductionStr) ? new BigDecimal(amount) : new BigDecimal(amount).subtract(new BigDecimal(deductionStr));
                        if (calcAmount.abs().compareTo(new BigDecimal(preItemAmount).abs()) > 0) {
                            // When the previous row's amount is zero or blank (treated as "0"), a
                            // separate message is shown, since any nonzero discount would exceed
                            // it.
                            if(MathUtils.isZero(new BigDecimal(preItemAmount))){
                                ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                        fieldMap.get("rowtype"), ResManager.loadKDString("填了折扣时，金额不能为0", "OriginalBillImportPlugin_161", "imc-sim-formplugin", new Object[0]), errMap);
                            }else {
                                ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                        fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于被折扣行", "OriginalBillImportPlugin_162", "imc-sim-formplugin", new Object[0]), errMap);
                            }
                        }
                    }
                    // 蓝字 :  折扣行明细 的金额要小于 0
                    if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) >= 0) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于等于0", "OriginalBillImportPlugin_163", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    // 被折扣行金额 大于 0
                    if (new BigDecimal(preItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行金额不能小于等于0", "OriginalBillImportPlugin_164", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    //  被折扣行的税率要和 折扣行的税率一致
                    if (!preTaxRate.equals(taxRate)) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"),
                                fieldMap.get("taxrate"), ResManager.loadKDString("折扣行应与被折扣行税率一致", "OriginalBillImportPlugin_165", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    // The discount row takes its goods and policy fields from the row it
                    // discounts, so both rows carry the same goods on the invoice.
                    item.put("policycontants", preItem.get("policycontants"));
                    item.put("policylogo", preItem.get("policylogo"));
                    item.put("goodsname", preItem.get("goodsname"));
                    item.put("goodscode", preItem.get("goodscode"));
                    item.put("goodssimplename", preItem.get("goodssimplename"));
                    item.put("origoodsname", preItem.get("origoodsname"));
                }
            }
        }
    }

    /**
     * 判断扣除额
     * <p>
     * 1.正数单据，扣除额不能为负数，且扣除额不能大于明细金额
     * 2.负数单据，不允许有扣除额
     *
     * @param originalBill 原始单
     */
    private void checkDeduction(Map<String, Object> originalBill, Map.Entry<String, List<Map<String, Object>>> entry,
                                Map<String, FileField> fieldMap, Map<String, String> errMap) {
        List<Map<String, Object>> list = entry.getValue();
        Map<String, Object> firstRow = list.get(0);
        String invoiceType = (String) originalBill.get("invoicetype");
        String taxAtionstyle = (String) originalBill.get("taxationstyle");
        Object isElePaper = originalBill.get("iselepaper");
        //判断是否开电票
        String promptText;
        String deductionStr;
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            if (StringUtils.isBlank(taxAtionstyle)) {
                taxAtionstyle = TaxedTypeEnum.normal.getValue();
            }
        } else {
            // On invoices that are neither all-electronic nor electronic paper, the taxation style
            // is not read from the file; it is decided by whether the first row has a deduction,
            // and it is written back to the bill.
            promptText = StringUtils.isNotBlank(firstRow.get("deduction")) ? TaxedTypeEnum.deduction.getValue() : TaxedTypeEnum.normal.getValue();
            taxAtionstyle = promptText;
            originalBill.put("taxationstyle", promptText);
        }

        // Only deduction-style taxation reaches the checks below; normal and all_e_reduced_tax
        // styles skip every deduction rule.
        if (!TaxedTypeEnum.normal.getValue().equals(taxAtionstyle) && !TaxedTypeEnum.all_e_reduced_tax.getValue().equals(taxAtionstyle)) {
            //验证差额征税的商品行不能多于1条
            long goodsCount = list.stream().filter(rowItem -> "2".equals(rowItem.get("rowtype")) || "3".equals(rowItem.get("rowtype"))).count();
            if (goodsCount > 1) {
                ExcelHelper.setErrorMessage((Row) list.get(0).get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("差额征税最多只允许一行商品行", "OriginalBillImportPlugin_166", "imc-sim-formplugin", new Object[0]), errMap);
                return;
            }
            boolean anyMatch = list.stream().anyMatch(rowItem -> "0".equals(rowItem.get("rowtype")));
            if (anyMatch) {
                for (Map<String, Object> item : list) {
                    String rowType = (String) item.get("rowtype");
                    if ("0".equals(rowType)) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("deduction"),
                                ResManager.loadKDString("差额征税不允许有整单折扣行", "OriginalBillImportPlugin_167", "imc-sim-formplugin", new Object[0]), errMap);
                        return;
                    }
                }
            }

            String amountStr = (String) firstRow.get("amount");
            if (StringUtils.isBlank(amountStr)) {
                return;
            }
            BigDecimal deduction;
            try {
                deductionStr = (String) firstRow.get("deduction");
                deduction = new BigDecimal(deductionStr);
                // A zero deduction is allowed only for the all_e_deduction_full style; any other
                // style reports an error and stops.
                if (deduction.compareTo(BigDecimal.ZERO) == 0) {
                    if (!TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxAtionstyle)) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                                ResManager.loadKDString("扣除额不能为0", "OriginalBillImportPlugin_168", "imc-sim-formplugin", new Object[0]), errMap);
                        return;
                    }
                }
            } catch (Exception e) {
                deduction = BigDecimal.ZERO;
                firstRow.put("deduction", "0");
            }

            BigDecimal amount = new BigDecimal(amountStr);
            if (amount.compareTo(BigDecimal.ZERO) > 0 && deduction.compareTo(BigDecimal.ZERO) < 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("正数单据，扣除额需要大于0", "OriginalBillImportPlugin_169", "imc-sim-formplugin", new Object[0]), errMap);
            } else if (amount.compareTo(BigDecimal.ZERO) < 0 && deduction.compareTo(BigDecimal.ZERO) != 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("负数单据，不允许有扣除额", "OriginalBillImportPlugin_170", "imc-sim-formplugin", new Object[0]), errMap);
            }

            // Compared by absolute value, so the deduction may equal the row amount but not exceed
            // it.
            if (amount.abs().compareTo(deduction.abs()) < 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("扣除额不能大于明细金额", "OriginalBillImportPlugin_171", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
    }

    /**
     * 校验 单价、数量、金额与税额
     *
     * @param item     原始明细
     * @param fieldMap 数据库字段对应excel单元格
     * @param errMap   excel单元格对应错误信息
     */
    private boolean checkPriceNum(Map<String, Object> item, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isAllEle) {
        boolean flag = true;
        Row row = (Row) item.get("row");
        String hsbz = (String) item.get("hsbz"); //含税标志
        String unitPrice = (String) item.get("unitprice");
        // A non-numeric unit price or quantity is cleared rather than reported, so it can be
        // filled back from the amount further on.
        if (!BigDecimalUtil.isNumber(unitPrice)) {
            unitPrice = "";
            item.put("unitprice", unitPrice);
        } else {
            int maxLen = PriceHelper.getMaxPriceAllLen(isAllEle);
            // The length limit counts digits and the decimal point but ignores a minus sign; for
            // example, "-12.5" counts as 4 characters.
            if (unitPrice.replace("-", "").length() > maxLen) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), String.format(ResManager.loadKDString("单价最多%s位数(包含小数点)", "OriginalBillImportPlugin_172", "imc-sim-formplugin", new Object[0]), maxLen), errMap);
            } else {
                try {
                    unitPrice = PriceHelper.getStrValue(unitPrice, "单价", isAllEle);
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
            }
        }

        String num = (String) item.get("num");
        if (!BigDecimalUtil.isNumber(num)) {
            num = "";
            item.put("num", num);
        } else if (num.replace("-", "").length() > 16) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("num"), ResManager.loadKDString("数量最多16位数(包含小数点)", "OriginalBillImportPlugin_174", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            try {
                num = UnitPriceHelper.getNumStrValue(num, "数量");
            } catch (KDBizException e) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
            }
        }

        String amount = (String) item.get("amount");
        if (StringUtils.isNotBlank(amount)) {
            // Amount and tax are rounded half up to 2 decimals before any comparison, so later
            // checks work on cent values.
            amount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            item.put("amount", amount);
        }
        String deduction = (String) item.get("deduction");
        String taxRate = (String) item.get("taxrate");
        //校验 并计算出 税额
        String tax = (String) item.get("tax");
        if (StringUtils.isNotBlank(tax)) {
            tax = new BigDecimal(tax).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            item.put("tax", tax);
        }
        //计算出 税额
        if (StringUtils.isBlank(taxRate)) {
            flag = false;
        } else {
            if (StringUtils.isNotBlank(amount)) {
                if (StringUtils.isBlank(tax)) {
                    tax = calcTax(taxRate, hsbz, amount, deduction).toPlainString();
                    BigDecimal taxAmountBHS = new BigDecimal(tax);
                    // The tax from calcTax is passed through the reduced-rate rule, so a
                    // qualifying row stores the reduced-rate tax instead of the ordinary product.
                    tax = getTaxByReducedAllE(item, taxAmountBHS).toPlainString();
                    item.put("tax", tax);
                } else {
                    //校验 发票税额是否正确
                    BigDecimal calcTax = calcTax(taxRate, "0", "0".equals(hsbz) ? amount : new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(), deduction);
                    BigDecimal taxAmountBHS = getTaxByReducedAllE(item, calcTax);
                    BigDecimal wc = taxAmountBHS.subtract(new BigDecimal(tax)).abs();
                    // The tax the user typed is accepted when it differs from the recomputed tax
                    // by no more than InvoiceConstant.DIFFF_06; for example, with an amount of
                    // 100.00 at rate 0.13 the computed tax is 13.00, so an entered 13.05 passes
                    // and 13.10 fails when the limit is 0.06.
                    if (wc.compareTo(InvoiceConstant.DIFFF_06) > 0) {
                        flag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                ResManager.loadKDString("金额乘以税率与税额的误差超过限度0.06", "OriginalBillImportPlugin_176", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                }
            }
        }

        // The price as entered is kept before it is completed; when the price is derived from
        // amount and quantity it is reset below to the exclusive or inclusive price by hsbz.
        item.put("oriunitprice", unitPrice);
        if (flag && StringUtils.isNotBlank(amount)) {
            if (StringUtils.isNotBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                // 校验单价，数量，金额
                BigDecimal calcAmount = new BigDecimal(unitPrice).multiply(new BigDecimal(num)).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (calcAmount.subtract(new BigDecimal(amount)).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                            ResManager.loadKDString("单价数量金额误差大于0.01", "OriginalBillImportPlugin_177", "imc-sim-formplugin", new Object[0]), errMap);
                } else {
                    //补全 单价、数量、税额 以及 含税单价等

                    fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
                }
            } else if (StringUtils.isNotBlank(unitPrice) && StringUtils.isBlank(num)) {
                //反填数量
                try {
                    num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitPrice)).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
                }
                // Stored even when calcNum failed, in which case num keeps its earlier empty
                // value.
                item.put("num", num);
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
            } else if (StringUtils.isBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                //反填单价
                try {
                    unitPrice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), isAllEle).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
                item.put("oriunitprice", "0".equals(hsbz) ? item.get("unitprice") : item.get("taxunitprice"));
            } else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                // 金额与税额都有值时，要反填价税合计, 换算金额
                String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                item.put("taxamount", taxAmount);
                item.put("amount", amount);
            }
        }

        //单价校验
        if (StringUtils.isNotBlank(unitPrice) && new BigDecimal(unitPrice).compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("单价不能为负数", "OriginalBillImportPlugin_178", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        return flag;

    }

    /**
     * Returns calcTax unchanged unless the row qualifies for the reduced-rate rule, in which case
     * the tax is recomputed from the row's own amount and rate. The String casts assume amount and
     * taxrate are present; hsbz "0" selects the tax-exclusive formula.
     */
    private BigDecimal getTaxByReducedAllE(Map<String, Object> item, BigDecimal calcTax) {
        // The reduced-rate formula only replaces the ordinary tax when all three conditions hold:
        // an all-electronic invoice, a rate exactly equal to 0.015 by compareTo (so "0.0150" also
        // matches), and policycontants equal to ZzstsglEnum.TEN's description.
        if (InvoiceUtils.isAllEInvoice(item.get("invoicetype")) &&
                new BigDecimal("0.015").compareTo(new BigDecimal(String.valueOf(item.get("taxrate")))) == 0 &&
                ZzstsglEnum.TEN.getDescription().equals(item.get("policycontants"))) {
            if ("0".equals(item.get("hsbz"))) {
                calcTax = ReduceOnePoint5Helper.getTaxAmountBHS(new BigDecimal((String) item.get("amount")),
                        new BigDecimal((String) item.get("taxrate")), (String) item.get("goodscode"));
            } else {
                calcTax = ReduceOnePoint5Helper.getTaxAmountHS(new BigDecimal((String) item.get("amount")),
                        new BigDecimal((String) item.get("taxrate")), (String) item.get("goodscode"));

            }
        }
        return calcTax;
    }

}
