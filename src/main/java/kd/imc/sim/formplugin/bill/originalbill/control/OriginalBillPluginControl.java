/*
 * Keeps the amounts of each detail row consistent when the user edits quantity, price, tax rate,
 * amount or tax, and keeps the header totals equal to the row sums. Each change handler reads the
 * row's current values, picks a base amount and whether it includes tax, and passes them to
 * calcRow. calcRow derives tax, net and gross amounts, fills in the quantity or whichever unit
 * price is not being kept, and ends by calling countHeadAmount. Row writes go through setQuietly,
 * which switches reaction off around setValue, so these writes do not fire the change handlers
 * again. The class also holds fill-ins after F7 picks, the preferential policy flags and the
 * special invoice type default.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 开票申请单明细的金额联动：
 * 不含税（hsbz 为 0）时 金额 = 数量 × 单价，税额 = 金额 × 税率，含税金额 = 金额 + 税额；
 * 含税（hsbz 为 1）时 含税金额 = 数量 × 含税单价，税额 = 含税金额 ÷ (1 + 税率) × 税率，金额 = 含税金额 − 税额；
 * 金额保留两位小数，单价、数量按位数上限保留；表头合计为明细之和
 */
public class OriginalBillPluginControl {

    /**
     * Entry key of the detail rows, shared by the other control classes in this package.
     */
    public static final String ITEM = "sim_original_bill_item";

    /**
     * Used by rate to turn a percentage text such as "13%" into 0.13.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 初始化特殊票种：未选时为普通（00）；非数电、非影像版的发票只能是普通或收购（02） */
    public static void initInvoiceSpecialType(AbstractFormPlugin plugin, String invoiceType) {
        IDataModel model = plugin.getModel();
        Object specialType = model.getValue("specialtype");
        boolean allEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
        // The && binds tighter than the ||, so a blank type is always reset. A filled type is
        // reset only on a bill that is neither all-electronic nor electronic paper and whose type
        // is not 00 or 02. For example, "01" is reset to "00" on such a bill but kept on an
        // all-electronic one.
        if (StringUtils.isBlank(specialType) || !allEle && !"00".equals(specialType) && !"02".equals(specialType)) {
            model.setValue("specialtype", "00");
        }
    }

    /** 特殊票种变化：按票种显示特定业务信息 */
    public static void changeSpecialType(AbstractFormPlugin plugin) {
        AllESpecialTypeControl.showOrHideFields(plugin, InvoiceUtils.isAllEInvoice(plugin.getModel().getValue("invoicetype")));
        AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(plugin);
    }

    public static void changeNum(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal num = decimal(newValue);
        // A zero or empty quantity stops here, so clearing the quantity leaves the row's amounts
        // as they were.
        if (num.signum() == 0) {
            return;
        }
        boolean taxIncluded = isTaxIncluded(model);
        // The hsbz flag decides which price the quantity multiplies: the tax-included price when
        // hsbz is 1, the net price otherwise.
        BigDecimal price = decimal(model.getValue(taxIncluded ? "taxunitprice" : "unitprice", row));
        if (price.signum() != 0) {
            // The base amount is rounded to cents before calcRow, e.g. 3 × 10.005 = 30.015 becomes
            // 30.02.
            BigDecimal amount = num.multiply(price).setScale(2, RoundingMode.HALF_UP);
            // The price just used is passed as keepPrice, so calcRow does not overwrite it with
            // the rounded amount divided back by the quantity.
            calcRow(view, row, amount, taxIncluded, taxIncluded ? "taxunitprice" : "unitprice");
            return;
        }
        // With no price on the row, the existing amount is kept and the prices are derived from it
        // and the new quantity.
        BigDecimal amount = decimal(model.getValue(taxIncluded ? "taxamount" : "amount", row));
        if (amount.signum() != 0) {
            calcRow(view, row, amount, taxIncluded, null);
        }
    }

    public static void changeUnitPrice(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        changePrice(view, row, decimal(newValue), false);
    }

    public static void changeTaxUnitPrice(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        changePrice(view, row, decimal(newValue), true);
    }

    /** 单价变化：有数量时重算金额，无数量而有金额时反算数量 */
    private static void changePrice(IFormView view, int row, BigDecimal price, boolean taxIncludedPrice) {
        IDataModel model = view.getModel();
        BigDecimal num = decimal(model.getValue("num", row));
        // A zero or empty price leaves the row untouched.
        if (price.signum() == 0) {
            return;
        }
        if (num.signum() != 0) {
            // With a quantity, the base amount is quantity × the new price rounded to cents. The
            // taxIncludedPrice flag, not hsbz, decides whether that amount is gross or net.
            calcRow(view, row, num.multiply(price).setScale(2, RoundingMode.HALF_UP), taxIncludedPrice, taxIncludedPrice ? "taxunitprice" : "unitprice");
            return;
        }
        // With no quantity, the existing amount on the same side is kept. Because the row's
        // quantity is zero, calcRow then derives the quantity from that amount and the price.
        BigDecimal amount = decimal(model.getValue(taxIncludedPrice ? "taxamount" : "amount", row));
        if (amount.signum() != 0) {
            calcRow(view, row, amount, taxIncludedPrice, taxIncludedPrice ? "taxunitprice" : "unitprice");
        }
    }

    /** 税率变化：按含税标志从金额或含税金额重算 */
    public static void changeTaxRate(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        boolean taxIncluded = isTaxIncluded(model);
        BigDecimal amount = decimal(model.getValue(taxIncluded ? "taxamount" : "amount", row));
        // Recalculation needs both a nonzero base amount and a non-blank new rate. Clearing the
        // rate leaves the row's amounts unchanged.
        if (amount.signum() != 0 && StringUtils.isNotBlank(newValue)) {
            calcRow(view, row, amount, taxIncluded, null);
        }
    }

    /** 金额（不含税）变化 */
    public static void changeAmount(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // The edited value is always treated as a net amount, whatever hsbz says, so tax and gross
        // amount are derived from it.
        calcRow(view, row, decimal(newValue), false, null);
    }

    /** 含税金额变化 */
    public static void changeTaxAmount(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // The edited value is always treated as a gross amount, so tax is taken out of it and the
        // net amount is what remains.
        calcRow(view, row, decimal(newValue), true, null);
    }

    /** 税额手工调整：含税时保持含税金额、重算金额，否则保持金额、重算含税金额；与按税率计算的税额相差不能超过0.06 */
    public static void changeTaxAdjust(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal tax = decimal(newValue);
        BigDecimal rate = rate(model, row);
        boolean taxIncluded = isTaxIncluded(model);
        BigDecimal amount = decimal(model.getValue("amount", row));
        BigDecimal taxAmount = decimal(model.getValue("taxamount", row));
        // Worked example, tax included with a gross amount of 113.00: a new tax of 13.03 gives a
        // net amount of 99.97. In the other mode, the net amount stays and the gross amount
        // becomes net + tax.
        if (taxIncluded) {
            amount = taxAmount.subtract(tax);
        } else {
            taxAmount = amount.add(tax);
        }
        // The tolerance is measured against rate × the new net amount. Continuing the example at
        // 0.13, 99.97 × 0.13 = 12.9961, which is within 0.06 of 13.03. A tax of 13.50 would give
        // 99.50 × 0.13 = 12.935, which is 0.565 off and is rejected. When the row has no rate, the
        // check is skipped.
        if (rate != null && amount.multiply(rate).subtract(tax).abs().compareTo(new BigDecimal("0.06")) > 0) {
            view.showTipNotification(ResManager.loadKDString("税额与金额×税率相差不能超过0.06", "OriginalBillPluginControl_0", "imc-sim-formplugin"));
            // The old tax is written back while the page cache holds the do_not_change_tax key, so
            // handlers that look for that key can tell this write apart from a user edit.
            setRowValueWithCache(plugin, view, oldValue, row, "do_not_change_tax", "tax");
            return;
        }
        setRow(view, row, "amount", amount);
        setRow(view, row, "taxamount", taxAmount);
        BigDecimal num = decimal(model.getValue("num", row));
        if (num.signum() != 0) {
            // Only the price on the side that changed is recomputed from the quantity: the net
            // price when tax is included, the gross price otherwise.
            setRow(view, row, taxIncluded ? "unitprice" : "taxunitprice", PriceHelper.calcPriceOrNum(taxIncluded ? amount : taxAmount, num, isAllEle(model)));
        }
        countHeadAmount(model);
    }

    /**
     * 由金额（taxIncluded 时为含税金额）算出该行的税额、金额、含税金额；有数量时按数量算单价（keepPrice 所指的单价保持用户所填），
     * 没有数量而有单价时按单价算数量
     */
    static void calcRow(IFormView view, int row, BigDecimal amount, boolean taxIncluded, String keepPrice) {
        IDataModel model = view.getModel();
        // With no rate, tax stays zero and the net and gross amounts both equal the given amount.
        BigDecimal rate = rate(model, row);
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal netAmount = amount;
        BigDecimal taxAmount = amount;
        if (rate != null) {
            if (taxIncluded) {
                // Tax is taken out of the gross amount and rounded to cents, e.g. 113.00 × 0.13 ÷
                // 1.13 = 13.00, which leaves a net amount of 100.00. Because the net amount is
                // found by subtraction, net + tax always equals gross exactly.
                tax = amount.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
                netAmount = amount.subtract(tax);
            } else {
                // Tax on the net amount is rounded to cents, e.g. 100.00 × 0.06 = 6.00, and the
                // gross amount of 106.00 is found by addition, so the three amounts always agree.
                tax = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                taxAmount = amount.add(tax);
            }
        }
        boolean allEle = isAllEle(model);
        BigDecimal num = decimal(model.getValue("num", row));
        // A quantity is derived only when the row has none. It also needs a nonzero price on the
        // same side as the base amount and a nonzero base amount.
        if (num.signum() == 0) {
            BigDecimal price = decimal(model.getValue(taxIncluded ? "taxunitprice" : "unitprice", row));
            if (price.signum() != 0 && amount.signum() != 0) {
                num = UnitPriceHelper.calcNum(amount, price);
                setRow(view, row, "num", num);
            }
        }
        setRow(view, row, "amount", netAmount);
        setRow(view, row, "tax", tax);
        setRow(view, row, "taxamount", taxAmount);
        // Prices are recomputed only when a quantity is known. calcPriceOrNum is told whether the
        // bill is all-electronic or electronic paper.
        if (num.signum() != 0) {
            if (!"unitprice".equals(keepPrice)) {
                setRow(view, row, "unitprice", PriceHelper.calcPriceOrNum(netAmount, num, allEle));
            }
            if (!"taxunitprice".equals(keepPrice)) {
                setRow(view, row, "taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, allEle));
            }
        }
        // Every recalculation ends by resumming the header, so callers do not need to do it
        // themselves.
        countHeadAmount(model);
    }

    /** 表头合计：金额（invoiceamount）、税额（totaltax）、价税合计（totalamount）为明细之和 */
    public static void countHeadAmount(IDataModel model) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Every detail row is summed, discount rows included, so their amounts count with whatever
        // sign they carry.
        for (DynamicObject item : model.getEntryEntity(ITEM)) {
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
            taxAmount = taxAmount.add(item.getBigDecimal("taxamount"));
        }
        // The totals are set straight on the data entity rather than through setValue, so nothing
        // is redrawn here. updateBillTotalAmount in the base control redraws the fields
        // afterwards.
        DynamicObject bill = model.getDataEntity();
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", taxAmount);
    }

    /** 写回一个值而不引起联动计算，cacheKey 标记这次回写 */
    public static void setRowValueWithCache(AbstractFormPlugin plugin, IFormView view, Object value, int row, String cacheKey, String field) {
        // The key is present in the page cache only while the write runs. The finally block
        // removes it even when the write throws, so it cannot stay behind.
        view.getPageCache().put(cacheKey, "1");
        try {
            setRow(view, row, field, value);
        } finally {
            view.getPageCache().remove(cacheKey);
        }
    }

    /** 赠品行（来自暂估应收）按新数量同比调整其折扣行：折扣金额 = 原折扣金额 × 新数量 ÷ 原数量 */
    public static void alterInfoAllDiscountRowByNum(IFormView view, BigDecimal num, BigDecimal taxRate, Object taxFlag, int row) {
        IDataModel model = view.getModel();
        // The old quantity is read before it is overwritten, because the discount is scaled by new
        // ÷ old.
        BigDecimal oldNum = decimal(model.getValue("num", row));
        // The tax-included decision comes from the taxFlag argument, not from the bill's hsbz.
        boolean taxIncluded = "1".equals(String.valueOf(taxFlag));
        BigDecimal price = decimal(model.getValue(taxIncluded ? "taxunitprice" : "unitprice", row));
        setRow(view, row, "num", num);
        // The row is recalculated from new quantity × its existing price, and that price is kept.
        calcRow(view, row, num.multiply(price).setScale(2, RoundingMode.HALF_UP), taxIncluded, taxIncluded ? "taxunitprice" : "unitprice");
        // The discount row is scaled only when the row directly below is a discount row and the
        // old quantity is nonzero, which keeps the division away from zero. For example, a
        // discount of -10.00 with the quantity going from 4 to 6 becomes -10.00 × 6 ÷ 4 = -15.00.
        if (row + 1 < model.getEntryRowCount(ITEM) && "1".equals(model.getValue("rowtype", row + 1)) && oldNum.signum() != 0) {
            BigDecimal discount = decimal(model.getValue(taxIncluded ? "taxamount" : "amount", row + 1));
            calcRow(view, row + 1, discount.multiply(num).divide(oldNum, 2, RoundingMode.HALF_UP), taxIncluded, null);
        }
    }

    /** 享受优惠政策（policylogo 为 1）时须填优惠政策内容，不享受时清空 */
    public static void changeYHZC(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // Only the text "1" counts as enjoying the policy. Any other value, including an empty
        // one, clears the policy content.
        if (!"1".equals(String.valueOf(newValue))) {
            setRow(view, row, "policycontants", "");
        }
    }

    /** 填了优惠政策内容即为享受优惠政策 */
    public static void changeYHZCNR(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // The write is quiet, so setting the flag here does not call changeYHZC, which would clear
        // the content that was just entered.
        setRow(view, row, "policylogo", StringUtils.isBlank(newValue) ? "0" : "1");
    }

    /** 原币金额变化：本币金额 = 原币金额 × 汇率 */
    public static void changeFromAmount(IFormView view, Object newValue, Object oldValue, int row) {
        BigDecimal rate = decimal(view.getModel().getValue("exrate"));
        // Only a positive exchange rate triggers a recalculation. For example, 100.00 × 6.5 gives
        // a local amount of 650.00, which is then treated as a net amount.
        if (rate.signum() > 0) {
            calcRow(view, row, decimal(newValue).multiply(rate).setScale(2, RoundingMode.HALF_UP), false, null);
        }
    }

    /** 原币含税金额变化：本币含税金额 = 原币含税金额 × 汇率 */
    public static void changeFromTaxAmount(IFormView view, Object newValue, Object oldValue, int row) {
        BigDecimal rate = decimal(view.getModel().getValue("exrate"));
        // Same rule as changeFromAmount, but the converted value is treated as a gross amount.
        if (rate.signum() > 0) {
            calcRow(view, row, decimal(newValue).multiply(rate).setScale(2, RoundingMode.HALF_UP), true, null);
        }
    }

    /** 标为赠品：该行金额清零；返回是否需要更新表头合计 */
    public static boolean changeFromGift(IFormView view, Object newValue, Object oldValue, int row) {
        // Boolean true or the text "1" both mark a gift. Any other value changes nothing and
        // returns false.
        if (!Boolean.TRUE.equals(newValue) && !"1".equals(String.valueOf(newValue))) {
            return false;
        }
        // The zeros are written quietly and the header is not resummed here. The true return value
        // tells the caller to do that.
        setRow(view, row, "amount", BigDecimal.ZERO);
        setRow(view, row, "tax", BigDecimal.ZERO);
        setRow(view, row, "taxamount", BigDecimal.ZERO);
        return true;
    }

    /** 型号换算率变化：开票数量 = 原数量 × 换算率 */
    public static void changeModelNumRate(IFormView view, Object newValue, Object oldValue, int row) {
        BigDecimal rate = decimal(newValue);
        BigDecimal oriNum = decimal(view.getModel().getValue("orinum", row));
        if (rate.signum() != 0 && oriNum.signum() != 0) {
            // This uses the plain setValue, unlike setRow, so the new quantity goes through the
            // normal change handling. The product is not rounded.
            view.getModel().setValue("num", oriNum.multiply(rate), row);
        }
    }

    /** 购方证件类型或名称变化后，按证件类型带出国籍 */
    public static void updateNation(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        Object cardType = model.getValue("cardtype");
        if (StringUtils.isNotBlank(cardType)) {
            // The nation depends on both the card type and the buyer tax number.
            model.setValue("nation", InvoiceUtils.getNation(cardType.toString(), String.valueOf(model.getValue("buyertaxno"))));
        }
    }

    /** 选了税收分类编码：带出编码、简称和税率 */
    public static void afterF7TaxCode(int row, IFormView view) {
        DynamicObject taxCode = (DynamicObject) view.getModel().getValue("taxratecodeid", row);
        if (taxCode == null) {
            return;
        }
        view.getModel().setValue("goodscode", taxCode.getString("number"), row);
        view.getModel().setValue("goodssimplename", taxCode.getString("simplename"), row);
        if (StringUtils.isNotBlank(taxCode.get("taxrate"))) {
            // Trailing zeros are stripped, so a rate stored as 0.1300 is written as "0.13", the
            // form rate expects.
            view.getModel().setValue("taxrate", taxCode.getBigDecimal("taxrate").stripTrailingZeros().toPlainString(), row);
        }
    }

    /** 选了物料：带出名称、规格型号、计量单位 */
    public static void afterF7Materiel(int row, IFormView view) {
        DynamicObject material = (DynamicObject) view.getModel().getValue("materielfield", row);
        if (material != null) {
            fillGoods(view, row, material.getString("name"), material.getString("modelnum"), material.getDynamicObject("baseunit"));
        }
    }

    /** 选了费用项目：带出名称 */
    public static void afterF7ExpenseItem(int row, IFormView view) {
        DynamicObject expense = (DynamicObject) view.getModel().getValue("expenseitem", row);
        if (expense != null) {
            view.getModel().setValue("goodsname", expense.getString("name"), row);
        }
    }

    /** 选了计量单位：带出单位名称 */
    public static void afterF7UnitSelect(int row, IFormView view) {
        DynamicObject unit = (DynamicObject) view.getModel().getValue("unitfield", row);
        if (unit != null) {
            view.getModel().setValue("unit", unit.getString("name"), row);
        }
    }

    private static void fillGoods(IFormView view, int row, String name, String specification, DynamicObject unit) {
        view.getModel().setValue("goodsname", name, row);
        view.getModel().setValue("specification", specification, row);
        // The unit fields are changed only when the material has a base unit. Otherwise the row
        // keeps its earlier unit.
        if (unit != null) {
            view.getModel().setValue("unitfield", unit, row);
            view.getModel().setValue("unit", unit.getString("name"), row);
        }
    }

    static void setRow(IFormView view, int row, String field, Object value) {
        setQuietly(view, field, value, row);
    }

    /** 写值而不引起联动计算；row 为 -1 时写表头 */
    public static void setQuietly(IFormView view, String field, Object value, int row) {
        // Reaction is switched back on in finally, so a failing setValue cannot leave the form
        // without change handling. Any negative row writes to the header.
        OriginalBillHelper.noReact(view);
        try {
            if (row < 0) {
                view.getModel().setValue(field, value);
            } else {
                view.getModel().setValue(field, value, row);
            }
        } finally {
            OriginalBillHelper.react(view);
        }
    }

    static boolean isTaxIncluded(IDataModel model) {
        return "1".equals(String.valueOf(model.getValue("hsbz")));
    }

    static boolean isAllEle(IDataModel model) {
        return InvoiceUtils.isAllEInvoice(model.getValue("invoicetype")) || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
    }

    /** 该行税率，如 "0.13"；也接受 "13%"；未填时为 null */
    static BigDecimal rate(IDataModel model, int row) {
        Object value = model.getValue("taxrate", row);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.toString().trim();
        // A percentage is divided by 100, e.g. "13%" becomes 0.13. Dividing a decimal by 100
        // always terminates, so no rounding context is needed. Text that is not a number throws
        // NumberFormatException.
        return text.endsWith("%") ? new BigDecimal(text.substring(0, text.length() - 1)).divide(HUNDRED) : new BigDecimal(text);
    }

    static BigDecimal decimal(Object value) {
        return DynamicObject.toBigDecimal(value);
    }
}
