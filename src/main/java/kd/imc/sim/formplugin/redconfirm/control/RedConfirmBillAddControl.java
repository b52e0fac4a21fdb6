/*
 * Recalculates a red confirmation bill's detail rows and header totals when the user picks a goods
 * item or edits quantity, price, amount, tax-inclusive amount or tax rate. Each edit handler first
 * rejects invalid input: it shows a tip, restores the old value and stops. Otherwise calcRow
 * derives amount, tax and tax-inclusive amount from one base figure, updateField derives quantity
 * or unit prices from those amounts, and countHeadAmount re-sums every row into the header. The
 * header flag hsbz decides whether tax-inclusive price and amount drive the calculation.
 * Recalculation and restore writes are wrapped in beginInit/endInit and followed by a view
 * refresh.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;

import org.apache.commons.lang3.StringUtils;
import kd.imc.sim.common.constant.SimCommonConstant;

/**
 * 红字确认单新增界面的明细编辑：数量、单价、金额、税率等变化时重算该行与表头合计。
 * 红字明细的数量、金额、税额、含税金额为负数（不能大于0），单价为正数；含税标志（hsbz）为1时以含税单价、含税金额为准
 */
public class RedConfirmBillAddControl {

    /**
     * Key of the detail entry; it is both summed for the header and refreshed in the view after
     * row writes.
     */
    private static final String ITEMS = "items";

    /** 选择商品：带出名称（有税收分类简称时为“*简称*名称”）、规格型号、单位、税收分类编码和税率 */
    public static void editGoodsId(AbstractFormPlugin plugin, AfterF7SelectEvent event, int row) {
        IDataModel model = plugin.getModel();
        DynamicObject goods = (DynamicObject) model.getValue("goodsid", row);
        if (goods == null) {
            return;
        }
        // When the goods has no matching tax class record, simpleName stays empty and the plain
        // goods name is used.
        DynamicObject taxCode = TaxClassCodeCheckHelper.geTaxCode(goods.getString("taxclasscode"));
        String simpleName = taxCode == null ? "" : taxCode.getString("simplename");
        model.setValue("goodsname", StringUtils.isBlank(simpleName) ? goods.getString("name") : "*" + simpleName + "*" + goods.getString("name"), row);
        model.setValue("specification", goods.getString("specification"), row);
        model.setValue("unit", goods.getString("unit"), row);
        model.setValue("goodscode", goods.getString("taxclasscode"), row);
        if (goods.get("taxrate") != null) {
            // Trailing zeros are stripped before storing the rate as text, so 0.1300 becomes
            // "0.13", which rate() later parses back.
            model.setValue("taxrate", goods.getBigDecimal("taxrate").stripTrailingZeros().toPlainString(), row);
        }
    }

    /** 数量变化：按单价（含税时按含税单价）重算金额；没有单价时按金额重算单价 */
    public static void editNum(AbstractFormPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        // Only a positive quantity is refused; in that case the old value has already been
        // restored and no recalculation runs.
        if (refused(plugin, row, "num", newValue, oldValue, ResManager.loadKDString("明细数量不能大于0", "RedConfirmBillAddControl_0", "imc-sim-formplugin"))) {
            return;
        }
        IDataModel model = plugin.getModel();
        BigDecimal num = decimal(newValue);
        boolean taxIncluded = taxIncluded(model);
        // The price that multiplies the quantity follows hsbz, so with hsbz = 1 the result is a
        // tax-inclusive amount.
        BigDecimal price = decimal(model.getValue(taxIncluded ? "taxunitprice" : "unitprice", row));
        if (num.signum() != 0 && price.signum() != 0) {
            // Example: quantity -2, price 10.5 gives base -21.00. The edited price is passed as
            // the field to keep, so it is not recomputed from the rounded amount.
            calcRow(plugin, row, num.multiply(price).setScale(2, RoundingMode.HALF_UP), taxIncluded, taxIncluded ? "taxunitprice" : "unitprice");
        } else {
            // With no quantity or no price, the amounts are left alone. Because "num" is kept, no
            // quantity is derived, but a nonzero quantity still refreshes both unit prices from
            // the amounts.
            updateField(plugin, row, "num");
        }
        // The header is re-summed after every row change, so its totals never lag the detail
        // entry.
        countHeadAmount(plugin);
    }

    /** 金额（不含税）变化：重算税额、含税金额与单价 */
    public static void editAmount(AbstractFormPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        if (refused(plugin, row, "amount", newValue, oldValue, ResManager.loadKDString("明细金额不能大于0", "RedConfirmBillAddControl_1", "imc-sim-formplugin"))) {
            return;
        }
        // The edited amount excludes tax, so it is the base and the tax is added on top. Null
        // keeps no field, so both unit prices are recomputed.
        calcRow(plugin, row, decimal(newValue), false, null);
        countHeadAmount(plugin);
    }

    /** 含税金额变化：重算税额、金额与单价 */
    public static void editTaxAmount(AbstractFormPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        if (refused(plugin, row, "taxamount", newValue, oldValue, ResManager.loadKDString("明细含税金额不能大于0", "RedConfirmBillAddControl_2", "imc-sim-formplugin"))) {
            return;
        }
        // The edited value already includes tax, so calcRow splits it into amount and tax.
        calcRow(plugin, row, decimal(newValue), true, null);
        countHeadAmount(plugin);
    }

    /** 单价变化：有数量时按数量重算金额，否则按金额算出数量 */
    public static void editUnitPrice(AbstractFormPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        editPrice(plugin, row, newValue, oldValue, false);
    }

    /** 含税单价变化：有数量时按数量重算含税金额，否则按含税金额算出数量 */
    public static void editTaxUnitPrice(AbstractFormPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        editPrice(plugin, row, newValue, oldValue, true);
    }

    /** 税率变化：按金额（含税时按含税金额）重算 */
    public static void editTaxRate(AbstractFormPlugin plugin, int row, String newValue) {
        // The new rate is not used directly: calcRow reads the rate back from the row, so the
        // model must already hold the edited value.
        IDataModel model = plugin.getModel();
        boolean taxIncluded = taxIncluded(model);
        calcRow(plugin, row, decimal(model.getValue(taxIncluded ? "taxamount" : "amount", row)), taxIncluded, null);
        countHeadAmount(plugin);
    }

    /**
     * 按该行金额重算单价（keepField 所指的字段保持不变）：有数量时单价、含税单价为金额、含税金额除以数量；没有数量而有单价时按单价算出数量
     */
    public static void updateField(AbstractFormPlugin plugin, int row, String keepField) {
        IDataModel model = plugin.getModel();
        // Writes between beginInit and endInit are made in the model's init mode, which keeps them
        // from raising the change events that would call these handlers again.
        model.beginInit();
        try {
            BigDecimal amount = decimal(model.getValue("amount", row));
            BigDecimal taxAmount = decimal(model.getValue("taxamount", row));
            BigDecimal num = decimal(model.getValue("num", row));
            // A quantity is derived only when the row has none and the caller did not ask to keep
            // the quantity as it is.
            if (num.signum() == 0 && !"num".equals(keepField)) {
                boolean taxIncluded = taxIncluded(model);
                BigDecimal price = decimal(model.getValue(taxIncluded ? "taxunitprice" : "unitprice", row));
                BigDecimal base = taxIncluded ? taxAmount : amount;
                if (price.signum() != 0 && base.signum() != 0) {
                    // Example: tax-inclusive amount -113 and tax-inclusive price 11.3 give
                    // quantity -10. Thirteen decimal places are kept, then trailing zeros are
                    // stripped.
                    num = base.divide(price, 13, RoundingMode.HALF_UP).stripTrailingZeros();
                    model.setValue("num", num, row);
                }
            }
            // If the quantity is still zero, the unit prices are left untouched, which avoids
            // dividing by zero.
            if (num.signum() != 0) {
                if (!"unitprice".equals(keepField)) {
                    // Example: amount -100 over quantity -10 gives a positive unit price of 10,
                    // matching the rule that prices stay positive.
                    model.setValue("unitprice", amount.divide(num, 13, RoundingMode.HALF_UP).stripTrailingZeros(), row);
                }
                if (!"taxunitprice".equals(keepField)) {
                    model.setValue("taxunitprice", taxAmount.divide(num, 13, RoundingMode.HALF_UP).stripTrailingZeros(), row);
                }
            }
        } finally {
            model.endInit();
        }
        // The grid is refreshed once after all writes are done.
        plugin.getView().updateView(ITEMS);
    }

    /** 表头合计：金额、税额、价税合计为明细之和 */
    public static void countHeadAmount(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Every row counts, including rows that have not been calculated yet.
        for (DynamicObject item : model.getEntryEntity(ITEMS)) {
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
            taxAmount = taxAmount.add(item.getBigDecimal("taxamount"));
        }
        model.beginInit();
        try {
            model.setValue("invoiceamount", amount);
            model.setValue("totaltax", tax);
            model.setValue("totalamount", taxAmount);
        } finally {
            model.endInit();
        }
        // Each header total field is refreshed on its own after the init-mode writes.
        plugin.getView().updateView("invoiceamount");
        plugin.getView().updateView("totaltax");
        plugin.getView().updateView("totalamount");
    }

    private static void editPrice(AbstractFormPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue, boolean taxPrice) {
        String field = taxPrice ? "taxunitprice" : "unitprice";
        IDataModel model = plugin.getModel();
        // Only a negative price is refused; zero is allowed and leads to the updateField branch.
        if (decimal(newValue).signum() < 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("单价不能小于0", "RedConfirmBillAddControl_3", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
            restore(model, row, field, oldValue);
            plugin.getView().updateView(ITEMS);
            return;
        }
        BigDecimal num = decimal(model.getValue("num", row));
        if (num.signum() != 0 && decimal(newValue).signum() != 0) {
            // Example: quantity -3 and price 2.005 give -6.015, which HALF_UP rounds away from
            // zero to -6.02.
            calcRow(plugin, row, num.multiply(newValue).setScale(2, RoundingMode.HALF_UP), taxPrice, field);
        } else {
            // Without a quantity, updateField derives one from the amount and the new price; the
            // edited price itself is kept.
            updateField(plugin, row, field);
        }
        countHeadAmount(plugin);
    }

    /** 由金额（taxIncluded 时为含税金额）算出该行的金额、税额、含税金额，再重算单价 */
    private static void calcRow(AbstractFormPlugin plugin, int row, BigDecimal base, boolean taxIncluded, String keepField) {
        IDataModel model = plugin.getModel();
        BigDecimal rate = rate(model.getValue("taxrate", row));
        BigDecimal tax;
        if (taxIncluded) {
            // Tax is taken out of the inclusive base. Example: base -113 at rate 0.13 gives -14.69
            // / 1.13 = -13.00 tax, leaving amount -100.00.
            tax = base.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        } else {
            // Tax is added on top of the exclusive base. Example: base -100 at 0.13 gives tax
            // -13.00 and tax-inclusive amount -113.00.
            tax = base.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        model.beginInit();
        try {
            model.setValue("amount", taxIncluded ? base.subtract(tax) : base, row);
            model.setValue("tax", tax, row);
            model.setValue("taxamount", taxIncluded ? base : base.add(tax), row);
        } finally {
            model.endInit();
        }
        // Unit prices and any missing quantity are derived only after the three amounts are
        // written, because updateField reads them back from the model.
        updateField(plugin, row, keepField);
    }

    /** 数量、金额不能大于0：提示并恢复原值 */
    private static boolean refused(AbstractFormPlugin plugin, int row, String field, BigDecimal newValue, BigDecimal oldValue, String message) {
        // Zero and negative values pass, matching red details whose amounts are negative.
        if (decimal(newValue).signum() <= 0) {
            return false;
        }
        plugin.getView().showTipNotification(message, 3000);
        restore(plugin.getModel(), row, field, oldValue);
        plugin.getView().updateView(ITEMS);
        return true;
    }

    private static void restore(IDataModel model, int row, String field, Object oldValue) {
        model.beginInit();
        try {
            model.setValue(field, oldValue, row);
        } finally {
            model.endInit();
        }
    }

    private static boolean taxIncluded(IDataModel model) {
        // String.valueOf turns a null flag into "null", so a missing hsbz counts as tax-exclusive.
        return "1".equals(String.valueOf(model.getValue("hsbz")));
    }

    /** 税率：0.13、13% 均为 0.13；为空时为 0 */
    private static BigDecimal rate(Object taxRate) {
        String text = taxRate == null ? "" : taxRate.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Example: "13%" becomes 13 moved two places left, which is 0.13. Text that is not a
        // number throws NumberFormatException.
        return text.endsWith("%") ? new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2) : new BigDecimal(text);
    }

    private static BigDecimal decimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // A BigDecimal is returned as is; any other value is parsed from its trimmed text, so
        // non-numeric text throws.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
