/*
 * Checks and completes the tax fields of bill detail lines, and rejects a bad line with a
 * MsgException that names the bill number and line index. setDetailTaxRate normalizes a line's
 * rate and settles its preferential-treatment content and flag. setDetailBHS or setDetailHS then
 * derives the tax, the other total and the other unit price, from tax-exclusive or tax-inclusive
 * input respectively. Both parse the rate with new BigDecimal and compare it with strings such as
 * "0" and "0.015", so the rate should already be in the form setDetailTaxRate leaves it. For
 * difference-taxation bills, they subtract a deduction chosen by getDeduction, through getCETaxBHS
 * or getCETaxHS.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state; every method is static and works only on the bill and detail passed in, and the
 * set and clear methods change the detail in place.
 */
public class BillPushSetValueHelper {

    /**
     * 明细行税率校验
     */
    public static void setDetailTaxRate(BillVo bill, BillDetailVo detail, int lineIndex) {
        // Both zero spellings become "0" first, so the standardizer and the list checks below see
        // one spelling of the zero rate.
        if ("0.00".equals(detail.getTaxRate()) || "0.0".equals(detail.getTaxRate())) {
            detail.setTaxRate("0");
        }
        detail.setTaxRate(ApiVerifyUtil.getStandardTaxRateOrOriginalValue(detail.getTaxRate()));
        // The rate must appear in at least one of the three lists from ApiVerifyUtil, otherwise
        // the push fails and the message quotes the offending rate.
        if (!Arrays.asList(ApiVerifyUtil.getPercentTaxRate()).contains(detail.getTaxRate())
                && !Arrays.asList(ApiVerifyUtil.getIntTaxRate()).contains(detail.getTaxRate())
                && !Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(detail.getTaxRate())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细税率[%3$s]不合法", "BillPushSetValueHelper_0", "imc-sim-common"),
                            bill.getBillNo(), lineIndex, detail.getTaxRate()));
        }
        // Rates from the percent or integer lists are rewritten by TaxRateUtil.okTaxRate; a rate
        // found only in the float list is kept exactly as given.
        if (Arrays.asList(ApiVerifyUtil.getPercentTaxRate()).contains(detail.getTaxRate())
                || Arrays.asList(ApiVerifyUtil.getIntTaxRate()).contains(detail.getTaxRate())) {
            detail.setTaxRate(TaxRateUtil.okTaxRate(detail.getTaxRate()));
        }
        // 免税、不征税、普通零税率
        if ("0".equals(detail.getTaxRate())) {
            // 发票类型为纸质专票、电子专票、全电专票时，不允许开具0税率发票
            if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行增值税专用发票不允许开具0税率发票", "BillPushSetValueHelper_1", "imc-sim-common"), bill.getBillNo(), lineIndex));
            }

            // An empty content on a zero-rate line defaults to ordinary zero rate, so a bare "0"
            // always passes the check below.
            if (StringUtils.isEmpty(detail.getPrivilegeContent())) {
                detail.setPrivilegeContent("普通零税率");
            }

            // Only tax-exempt, non-taxable, ordinary zero rate and export zero rate are accepted;
            // any other text is rejected rather than cleared.
            if (!"免税".equals(detail.getPrivilegeContent()) && !"不征税".equals(detail.getPrivilegeContent())
                    && !"普通零税率".equals(detail.getPrivilegeContent())
                    && !"出口零税".equals(detail.getPrivilegeContent())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细税率为0，享受优惠内容不合法，只能为[出口零税，免税，不征税，普通零税率]中的一种", "BillPushSetValueHelper_2", "imc-sim-common"), bill.getBillNo(), lineIndex));
            }
            // Ordinary zero rate gets flag 0 and each of the other three gets flag 1; for example,
            // 免税 yields 1.
            if ("普通零税率".equals(detail.getPrivilegeContent())) {
                detail.setPrivilegeFlag(0);
            } else {
                detail.setPrivilegeFlag(1);
            }
        } else {
            // A nonzero rate cannot carry one of the four zero-rate contents, so such content is
            // blanked and the flag reset to 0; any other content keeps its flag.
            if ("免税".equals(detail.getPrivilegeContent()) || "不征税".equals(detail.getPrivilegeContent())
                    || "普通零税率".equals(detail.getPrivilegeContent())
                    || "出口零税".equals(detail.getPrivilegeContent())) {
                detail.setPrivilegeContent("");
                detail.setPrivilegeFlag(0);
            }
        }
    }

    /**
     * Difference tax from the tax-inclusive total is (includeTaxAmount - deduction) × rate / (1 +
     * rate), with 1/(1 + rate) taken to 15 places and the result rounded half-up to 2. The
     * deduction counts only when lineProperty is 2. Example: total 1060, deduction 60 and rate
     * 0.06 give 1000 × 0.0566037… = 56.60.
     */
    public static BigDecimal getCETaxHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // 判断是否是差额发票
        if (detail.getLineProperty() != 2) {
            deduction = BigDecimal.ZERO;
        }
        BigDecimal priceHS = detail.getIncludeTaxAmount().subtract(deduction);
        BigDecimal tax = BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 15, RoundingMode.HALF_UP).multiply(taxRate).multiply(priceHS).setScale(2, RoundingMode.HALF_UP);
        return tax;
    }

    /**
     * Tax-exclusive counterpart: (amount - deduction) × rate, rounded half-up to 2 places, again
     * ignoring the deduction unless lineProperty is 2. Example: 1000, 200 and 0.06 give 48.00.
     */
    public static BigDecimal getCETaxBHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // 判断是否是差额发票
        if (detail.getLineProperty() != 2) {
            deduction = BigDecimal.ZERO;
        }
        BigDecimal priceBHS = detail.getAmount().subtract(deduction);
        BigDecimal tax = priceBHS.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        return tax;
    }

    /**
     * Treats amount as tax-exclusive and fills the tax, then sets includeTaxAmount = amount + tax,
     * the tax-inclusive unit price and the discount tax. Example: amount 100 with rate 0.13 and no
     * tax gives a tax of 13.00 and a total of 113.00.
     */
    public static void setDetailBHS(BillVo bill, BillDetailVo detail, int lineIndex) {
        boolean isCezs = TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) || TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
        // Tax is computed when it is absent, or when it is zero while the rate is not "0"; a
        // supplied nonzero tax, or a zero tax on the zero rate, is kept.
        if (null == detail.getTaxAmount() || ((!"0".equals(detail.getTaxRate()) && detail.getTaxAmount().compareTo(BigDecimal.ZERO) == 0))) {
            //源单税额为0且税率不为0，历史数据兼容
            boolean isAdjust = detail.getTaxAmount() != null && !"0".equals(detail.getTaxRate()) && detail.getTaxAmount().compareTo(BigDecimal.ZERO) == 0;
            // There are four cases: difference taxation uses getCETaxBHS; difference taxation at
            // 0.015 is rejected; 0.015 outside all_e_reduced_tax is amount ×
            // InvoiceConstant.TAX_015 to 8 places, divided by 1.035 to 2 places; and every other
            // case is amount × rate to 2 places.
            BigDecimal calTax;
            // 差额征税且税率不为0.015
            if (isCezs && !"0.015".equals(detail.getTaxRate())) {
                calTax = getCETaxBHS(detail, getDeduction(bill, detail),
                        new BigDecimal(detail.getTaxRate()));
            } else if (isCezs && "0.015".equals(detail.getTaxRate())) {
                // 差额征税且税率为0.015
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细0.015税率不允许开具差额发票", "BillPushSetValueHelper_3", "imc-sim-common"), bill.getBillNo(), lineIndex));
            } else if ("0.015".equals(detail.getTaxRate()) && !TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
                // 税率为0.015,增值税且减按计征
                calTax = detail.getAmount().multiply(InvoiceConstant.TAX_015).setScale(8, RoundingMode.HALF_UP).divide(new BigDecimal("1.035"), 2, RoundingMode.HALF_UP);
            } else {
                // 按税率计算税额
                calTax = detail.getAmount().multiply(new BigDecimal(detail.getTaxRate())).setScale(2, RoundingMode.HALF_UP);
            }

            // When the stored tax was zero on a nonzero rate, a computed tax whose magnitude is
            // below InvoiceConstant.DIFFF_06 is dropped and the zero kept; a missing tax is always
            // replaced.
            if (!isAdjust || calTax.abs().compareTo(InvoiceConstant.DIFFF_06) >= 0) {
                detail.setTaxAmount(calTax);
            }
        }
        // Runs after the tax is settled, so it covers a supplied tax as well as one computed here,
        // such as a difference tax on a zero amount with a deduction.
        if (MathUtils.isZero(detail.getAmount()) && !MathUtils.isZero(detail.getTaxAmount())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额为0时，税额应为0", "BillPushSetValueHelper_4", "imc-sim-common"),
                            bill.getBillNo(), lineIndex));
        }
        // The total is always rebuilt from amount and tax, overwriting any total from the source.
        detail.setIncludeTaxAmount(detail.getAmount().add(detail.getTaxAmount()));
        if (StringUtils.isNotBlank(detail.getPrice())) {
            BigDecimal taxQuantity;
            // An empty or literal "0" quantity is passed as zero to the unit-price helper.
            if (!StringUtils.isEmpty(detail.getQuantity()) && !"0".equals(detail.getQuantity())) {
                taxQuantity = new BigDecimal(detail.getQuantity());
            } else {
                taxQuantity = BigDecimal.ZERO;
            }
            // 根据金额、数量反算含税单价
            BigDecimal taxUnitPrice = UnitPriceHelper.getTaxUnitPriceByBHS(new BigDecimal(detail.getTaxRate()), taxQuantity,
                    detail.getIncludeTaxAmount(), new BigDecimal(detail.getPrice()));
            detail.setIncludeTaxPrice(taxUnitPrice.toPlainString());
        }
        // Discount tax is handled only for a nonzero discount. At 0.015 it is always recomputed;
        // at other rates it is filled only when the stored value is zero, as discount × rate to 2
        // places, e.g. 50 × 0.13 = 6.50.
        if (null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
            if ("0.015".equals(detail.getTaxRate())) {
                detail.setDiscountTaxAmount(detail.getDiscountAmount().multiply(new BigDecimal("0.015")).setScale(8, RoundingMode.HALF_UP).divide(new BigDecimal("1.035"), 2, RoundingMode.HALF_UP));
            } else if (MathUtils.isZero(detail.getDiscountTaxAmount())) {
                // As with the line tax, a stored zero on a nonzero rate is replaced only when the
                // new value reaches DIFFF_06 in magnitude.
                boolean isAdjust = detail.getDiscountTaxAmount() != null && !"0".equals(detail.getTaxRate()) && detail.getDiscountTaxAmount().compareTo(BigDecimal.ZERO) == 0;
                BigDecimal discountTaxAmount = detail.getDiscountAmount().multiply(new BigDecimal(detail.getTaxRate()));
                discountTaxAmount = discountTaxAmount.setScale(2, RoundingMode.HALF_UP);
                if (!isAdjust || discountTaxAmount.abs().compareTo(InvoiceConstant.DIFFF_06) >= 0) {
                    detail.setDiscountTaxAmount(discountTaxAmount);
                }
            }
        }
    }

    /**
     * Reads the detail's current quantity and tax, so calling it after setDetailBHS or setDetailHS
     * records the tax they settled; the remaining amount comes from the caller.
     */
    public static void setRemainAmount(BillDetailVo detail, BigDecimal amount) {
        detail.setRemainQuantity(detail.getQuantity());
        detail.setRemainAmount(amount);
        detail.setRemainTaxAmount(detail.getTaxAmount());
    }

    /**
     * Treats amount as tax-inclusive: a zero includeTaxAmount is taken from amount, tax is split
     * out of that total, and amount is reset to the remainder. Example: total 113 at rate 0.13
     * gives 113 / 1.13 = 100.00000000, a tax of 13.00 and an amount of 100.00.
     */
    public static void setDetailHS(BillVo bill, BillDetailVo detail, int lineIndex) {
        if (MathUtils.isZero(detail.getIncludeTaxAmount())) {
            // 源单含税金额为空时，计算含税金额
            detail.setIncludeTaxAmount(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
        }
        // 含税单价取原单价
        detail.setIncludeTaxPrice(detail.getPrice());
        // 差额征税
        boolean isCezs = TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) || TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
        // Same recompute rule as setDetailBHS, but difference tax comes from getCETaxHS, and a
        // 0.015 rate outside all_e_reduced_tax applies a literal 0.015 to amount and divides by
        // 1.05.
        if (null == detail.getTaxAmount() || ((!"0".equals(detail.getTaxRate()) && detail.getTaxAmount().compareTo(BigDecimal.ZERO) == 0))) {
            //源单税额为0且税率不为0，历史数据兼容
            boolean isAdjust = detail.getTaxAmount() != null && !"0".equals(detail.getTaxRate()) && detail.getTaxAmount().compareTo(BigDecimal.ZERO) == 0;
            BigDecimal calTax;
            // 差额征税且税率不为0.015
            if (isCezs && !"0.015".equals(detail.getTaxRate())) {
                calTax = getCETaxHS(detail, getDeduction(bill, detail),
                        new BigDecimal(detail.getTaxRate()));
            } else if (isCezs && "0.015".equals(detail.getTaxRate())) {
                // 差额征税且税率为0.015
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细0.015税率不允许开具差额发票", "BillPushSetValueHelper_3", "imc-sim-common"), bill.getBillNo(), lineIndex));
            } else if ("0.015".equals(detail.getTaxRate()) && !TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
                // 税率为0.015,增值税且减按计征
                calTax = detail.getAmount().multiply(new BigDecimal("0.015")).setScale(8, RoundingMode.HALF_UP).divide(new BigDecimal("1.05"), 2, RoundingMode.HALF_UP);
            } else {
                //税额 = 含税金额/（1+税率）*税率
                calTax = detail.getIncludeTaxAmount().divide(new BigDecimal(detail.getTaxRate()).add(new BigDecimal("1")), 8, RoundingMode.HALF_UP).multiply(new BigDecimal(detail.getTaxRate())).setScale(2, RoundingMode.HALF_UP);
            }

            // A stored zero on a nonzero rate survives unless the computed tax reaches DIFFF_06 in
            // magnitude.
            if (!isAdjust || calTax.abs().compareTo(InvoiceConstant.DIFFF_06) >= 0) {
                detail.setTaxAmount(calTax);
            }
        }
        // Checks the amount as received, before it is recalculated from the total below.
        if (MathUtils.isZero(detail.getAmount()) && !MathUtils.isZero(detail.getTaxAmount())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额为0时，税额应为0", "BillPushSetValueHelper_4", "imc-sim-common"),
                            bill.getBillNo(), lineIndex));
        }
        // 重新计算行金额 = 含税金额-税额
        detail.setAmount(detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()).setScale(2, RoundingMode.HALF_UP));
        // includeTaxPrice is taken from price before price is overwritten with the derived
        // tax-exclusive value; reversing this would lose the source price.
        if (StringUtils.isNotBlank(detail.getPrice())) {
            // 原单价为含税单价
            detail.setIncludeTaxPrice(detail.getPrice());
            BigDecimal taxQuantity;
            // An empty or "0" quantity becomes zero for the helper.
            if (!StringUtils.isEmpty(detail.getQuantity()) && !"0".equals(detail.getQuantity())) {
                taxQuantity = new BigDecimal(detail.getQuantity());
            } else {
                taxQuantity = BigDecimal.ZERO;
            }
            // 根据金额、数量反算不含税单价
            BigDecimal unitPrice = UnitPriceHelper.getUnitPriceByHS(new BigDecimal(detail.getTaxRate()), taxQuantity,
                    detail.getAmount(), new BigDecimal(detail.getIncludeTaxPrice()));
            // From here on, price holds the tax-exclusive value from the recalculated amount,
            // while includeTaxPrice keeps the source price.
            detail.setPrice(unitPrice.toPlainString());
        }
        // At 0.015 the discount tax is always discount × 0.015 to 8 places, divided by 1.05;
        // otherwise a zero value is filled as discount × rate / (1 + rate) to 2 places, e.g. 11.30
        // × 0.13 = 1.469, then / 1.13 = 1.30.
        if (null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
            if ("0.015".equals(detail.getTaxRate())) {
                detail.setDiscountTaxAmount(detail.getDiscountAmount().multiply(new BigDecimal("0.015")).setScale(8, RoundingMode.HALF_UP).divide(new BigDecimal("1.05"), 2, RoundingMode.HALF_UP));
            } else if (MathUtils.isZero(detail.getDiscountTaxAmount())) {
                boolean isAdjust = detail.getDiscountTaxAmount() != null && !"0".equals(detail.getTaxRate()) && detail.getDiscountTaxAmount().compareTo(BigDecimal.ZERO) == 0;
                BigDecimal discountTaxAmount = detail.getDiscountAmount().multiply(new BigDecimal(detail.getTaxRate()));
                discountTaxAmount = discountTaxAmount.divide(new BigDecimal(detail.getTaxRate()).add(new BigDecimal("1")), 2, RoundingMode.HALF_UP);
                // A stored zero on a nonzero rate is kept when the result is below DIFFF_06 in
                // magnitude.
                if (!isAdjust || discountTaxAmount.abs().compareTo(InvoiceConstant.DIFFF_06) >= 0) {
                    detail.setDiscountTaxAmount(discountTaxAmount);
                }
            }
        }
    }

    /**
     * Prefers the line's own deduction when it is set and nonzero, otherwise uses the bill's; for
     * example, a line value of 0 with a bill value of 200 gives 200.
     */
    public static BigDecimal getDeduction(BillVo bill, BillDetailVo detail) {
        return detail.getDeduction() != null && detail.getDeduction().compareTo(BigDecimal.ZERO) != 0 ? detail.getDeduction() : bill.getDeduction();
    }

    public static void clearAndFillDiscountData(BillVo bill, BillDetailVo detail, int lineIndex) {
        // Blanks the quantity, price, specification, unit and original-value fields of this line.
        detail.setPrice("");
        detail.setQuantity("");
        detail.setSpecification("");
        detail.setUnits("");
        detail.setOriNum("");
        detail.setOriUnitPrice("");

        // With a zero discount amount, setDetailBHS and setDetailHS skip discount tax for this
        // line.
        detail.setDiscountAmount(BigDecimal.ZERO);
        detail.setDiscountTaxAmount(BigDecimal.ZERO);
        detail.setDiscountRate("");
        // The goods and tax identity is copied from the element at lineIndex - 2 of the bill
        // details, so lineIndex is 1-based and must be at least 2. With 1-based numbering, that is
        // the line just before this one.
        if (bill.isNormalRowCheck()) {
            BillDetailVo billDetailVo = bill.getBillDetail().get(lineIndex - 2);
            detail.setGoodsName(billDetailVo.getGoodsName());
            detail.setGoodsCode(billDetailVo.getGoodsCode());
            detail.setGoodsId(billDetailVo.getGoodsId());
            detail.setTaxCodeId(billDetailVo.getTaxCodeId());
            detail.setRevenueCode(billDetailVo.getRevenueCode());
            detail.setRevenueName(billDetailVo.getRevenueName());
            // The tax rate is copied along with the goods identity, replacing whatever rate this
            // line carried.
            detail.setTaxRate(billDetailVo.getTaxRate());
        }
    }


}
