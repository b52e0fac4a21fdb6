/*
 * Runs a dialog in which negative invoice lines are assigned, as discounts, to positive lines that
 * have the same tax rate. On new data it fills three total labels and builds a negative grid and a
 * positive grid, either from a flat "items" array or from per-bill invoice lists. Each assignment
 * moves an amount from a negative row to a positive row and is recorded as a
 * SpecifiedDiscountRelationDTO list, stored as JSON in the page cache under POSITIVE_RELATION. The
 * "ok" and "cancel" operations and the batch toolbar items add to or undo these records, and the
 * batch dialog's result is split across the selected rows. On btnok the grids and cached records
 * are turned into a rebuilt item list and relation list, which are returned to the parent view
 * before the dialog closes.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.SpecifiedDiscountRelationDTO;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitWorkBenchMergeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 原始账单(拆分) 指定折扣页面
 */
public class BillSplitWorkbenchSpecifiedDiscountRowPlugin extends AbstractFormPlugin {

    /**
     * Page cache key for the JSON list of assignment records.
     * specifiedDiscount(int,int,BigDecimal) adds to it, unSpecifiedDiscount(int) removes entries,
     * and both btnok paths read it to build discount lines and relations.
     */
    private static final String POSITIVE_RELATION = "positive_relation";

    /**
     * Field keys of the negative grid. A row holds a line whose tax-inclusive amount is below
     * zero, merged with its own discount line if it has one. Its unspecified value starts at the
     * full negative amount and moves toward zero as amounts are assigned, while the specified
     * value and the specified tax move further below zero.
     */
    private static class NegativeEntry {
        private static final String ENTRY_NAME = "negativeentry";
        private static final String NEGATIVEID = "negativeid";
        private static final String NEGATIVEDISCOUNTID = "negativediscountid";
        private static final String NEGATIVE_BILLNO = "negative_billno";
        private static final String NEGATIVE_GOODSNAME = "negative_goodsname";
        private static final String NEGATIVE_TAXRATE = "negative_taxrate";
        private static final String NEGATIVE_TAX = "negative_tax";  // 负数行税额
        private static final String NEGATIVE_SPECIFIED_TAX = "negative_specified_tax";  // 负数行已指定税额
        private static final String NEGATIVE_TAXAMOUNT = "negative_taxamount"; // 负数行含税金额
        private static final String NEGATIVE_SPECIFIED = "negative_specified";
        private static final String NEGATIVE_UNSPECIFIED = "negative_unspecified";
    }

    /**
     * Field keys of the positive grid. The unspecified value starts at taxamount plus
     * discountamount, where discountamount is the existing discount line's negative amount. The
     * specified value grows by the absolute value of each assignment, and the last two keys are
     * the amount and rate input cells.
     */
    private static class PositiveEntry {
        private static final String ENTRY_NAME = "positiveentry";
        private static final String POSITIVEID = "positiveid";
        private static final String POSITIVEDISCOUNTID = "positivediscountid";
        private static final String POSITIVE_BILLNO = "positive_billno";
        private static final String POSITIVE_GOODSNAME = "positive_goodsname";
        private static final String POSITIVE_TAXRATE = "positive_taxrate";
        private static final String POSITIVE_TAXAMOUNT = "positive_taxamount";
        private static final String POSITIVE_DISCOUNTAMOUNT = "positive_discountamount";
        private static final String POSITIVE_SPECIFIED = "positive_specified";
        private static final String POSITIVE_UNSPECIFIED = "positive_unspecified";
        // 指定折扣
        private static final String POSITIVE_SPECIFI = "positive_specifi";
        // 指定折扣比例
        private static final String POSITIVE_SPECIFI_DISCOUNT = "positive_specifi_discount";
    }

    /**
     * Copies the three totals passed by the caller into the labels as strings, then picks the
     * source for the grids. Manual mode uses the "items" array, and any other mode uses the
     * per-bill invoice lists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Label allAmountLbl = this.getControl("allamountlabel");
        allAmountLbl.setText((String)customParams.get("allAmount"));
        Label allTaxLbl = this.getControl("alltaxlabel");
        allTaxLbl.setText((String)customParams.get("allTax"));
        Label allTaxAmountLbl = this.getControl("alltaxamountlabel");
        allTaxAmountLbl.setText((String)customParams.get("allTaxAmount"));

        // In manual mode the same array serves as both the origin items and the current items, so
        // bill numbers are matched against the items themselves.
        if (isManualSpecifiedDiscount()) {
            JSONArray items = (JSONArray)customParams.get("items");
            setPositiveAndNegativeEntryByInvoiceItems(items, items);
        } else {
            this.setPositiveAndNegativeEntry(customParams);
        }
    }

    /**
     * 下发是否含 items 字段
     */
    private boolean isManualSpecifiedDiscount() {
        // Only the presence of the key decides the mode, and its value is not inspected here. Both
        // afterCreateNewData and click rely on this same test, so the grids and the result are
        // built the same way.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return customParams.containsKey("items");
    }

    /**
     * 根据传入的发票明细信息分组设置正负数指定行
     */
    private void setPositiveAndNegativeEntry(
            Map<String, Object> customParams) {
        // treatmentInvoiceList maps a bill id to an array of invoices, each with an "items" array.
        // When it is absent both grids stay empty.
        JSONObject billInvoiceJson = (JSONObject)customParams.get("treatmentInvoiceList");
        if (billInvoiceJson == null) return;
        // 原始发票数据，用于匹配单据编号
        JSONObject originBillInvoicceJson = (JSONObject)customParams.get("origin_treatmentInvoiceList");

        Set<String> billIdSet = billInvoiceJson.keySet();
        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(billId);
            // The origin list must contain the same bill ids, with invoices in the same order.
            // invoiceIndex pairs each current invoice with the origin invoice at the same
            // position, and that origin supplies the bill numbers.
            JSONArray originInvoiceArr = originBillInvoicceJson.getJSONArray(billId);

            // Each invoice of each bill is added to the same two grids, so rows from different
            // bills and invoices end up side by side.
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONArray originItems = originInvoiceArr.getJSONObject(invoiceIndex).getJSONArray("items");
                JSONArray items = invoiceArr.getJSONObject(invoiceIndex).getJSONArray("items");
                setPositiveAndNegativeEntryByInvoiceItems(originItems, items);
            }
        }
    }

    /**
     * Walks the items in order and adds one grid row per line. A line with rowtype "2" has its
     * discount line directly after it, and the two are handled together. Example: a line of 100
     * with a discount of -30 gives 70, which is not below zero, so a positive row gets taxamount
     * 100, discountamount -30 and unspecified 70. A line of -50 with a discount of -10 gives -60,
     * which is below zero, so a negative row gets taxamount -60, the summed tax and the discount
     * id.
     */
    private void setPositiveAndNegativeEntryByInvoiceItems(JSONArray originItems, JSONArray items) {
        IDataModel model = this.getModel();
        // 处理原账单的折扣行匹配
        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
            JSONObject item = items.getJSONObject(itemIndex);

            // Bill numbers are taken before any merging, from the line's own id. For a rowtype "2"
            // line the discount line's bill numbers are then added.
            Set<String> billNo = getBillNo(originItems, item);
            if ("2".equals(item.getString("rowtype"))) {
                // A rowtype "2" line is expected to be followed by its discount line at the next
                // index.
                JSONObject discountItem = items.getJSONObject(itemIndex + 1);
                // 匹配折扣行的金额
                BigDecimal remainTaxAmount = item.getBigDecimal("taxamount").add(discountItem.getBigDecimal("taxamount"));
                billNo.addAll(getBillNo(originItems, discountItem));
                // The sign of the merged amount decides which grid the pair goes to. Only the
                // negative case overwrites the line's own taxamount and tax with the sums.
                if (remainTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                    item.put("taxamount", remainTaxAmount);
                    item.put("tax", item.getBigDecimal("tax").add(discountItem.getBigDecimal("tax")));
                    item.put("id", item.getString("id"));
                    item.put("negativediscountid", discountItem.get("id"));
                } else {
                    // 设置为正数行折扣行id,以及正数行折扣金额
                    item.put("discountamount", discountItem.get("taxamount"));
                    // In the positive case the line keeps its own amount, and the discount is kept
                    // apart as discountamount plus the discount line's id. That split is what
                    // later lets getRowTaxAmount and unSpecifiedDiscount rebuild the base as
                    // taxamount plus discountamount.
                    item.put("positivediscountid", discountItem.get("id"));
                }
                // Skips the discount line, which has already been folded into this line, so it
                // does not become a row of its own.
                itemIndex++;
            }

            // An amount of exactly zero goes to the positive grid.
            if (item.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) < 0) {
                int index = this.getModel().createNewEntryRow(NegativeEntry.ENTRY_NAME);
                model.setValue(NegativeEntry.NEGATIVEID, item.getString("id"), index);
                model.setValue(NegativeEntry.NEGATIVEDISCOUNTID, item.getString("negativediscountid"), index);
                model.setValue(NegativeEntry.NEGATIVE_BILLNO, String.join("、", billNo), index);
                model.setValue(NegativeEntry.NEGATIVE_GOODSNAME, item.getString("goodsname"), index);
                model.setValue(NegativeEntry.NEGATIVE_TAXRATE, item.getString("taxrate"), index);
                model.setValue(NegativeEntry.NEGATIVE_TAXAMOUNT, item.getBigDecimal("taxamount"), index);
                model.setValue(NegativeEntry.NEGATIVE_TAX, item.getBigDecimal("tax"), index);
                // Everything in the row starts out unassigned: its unspecified value equals its
                // full negative tax-inclusive amount.
                model.setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, item.getBigDecimal("taxamount"), index);
            } else {
                int index = this.getModel().createNewEntryRow(PositiveEntry.ENTRY_NAME);
                model.setValue(PositiveEntry.POSITIVEID, item.getString("id"), index);
                model.setValue(PositiveEntry.POSITIVEDISCOUNTID, item.getString("positivediscountid"), index);
                model.setValue(PositiveEntry.POSITIVE_BILLNO, String.join("、", billNo), index);
                model.setValue(PositiveEntry.POSITIVE_GOODSNAME, item.getString("goodsname"), index);
                model.setValue(PositiveEntry.POSITIVE_TAXRATE, item.getString("taxrate"), index);
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                BigDecimal discountAmount = item.getBigDecimal("discountamount");
                model.setValue(PositiveEntry.POSITIVE_TAXAMOUNT, taxAmount, index);
                model.setValue(PositiveEntry.POSITIVE_DISCOUNTAMOUNT, discountAmount, index);
                // The amount still open for assignment is the line amount net of its existing
                // discount, for example 100 + (-30) = 70.
                model.setValue(PositiveEntry.POSITIVE_UNSPECIFIED, taxAmount.add(discountAmount), index);
            }
        }
    }

    /**
     * Collects the bill numbers of origin items whose id occurs inside this item's id. The match
     * uses String.contains, so an id made of several origin ids collects all their bill numbers.
     * The set drops duplicates, and callers join the result with "、".
     */
    private Set<String> getBillNo(JSONArray originItems, JSONObject item) {
        // 收集id被当前明细id包含的原明细的单据编号
        String itemIds = item.getString("id");
        Set<String> billNoSet = new HashSet<>(originItems.size());
        for (int i = 0; i < originItems.size(); i++) {
            JSONObject originItem = originItems.getJSONObject(i);
            if (itemIds.contains(originItem.getString("id"))) {
                billNoSet.add(originItem.getString("billNo"));
            }
        }
        return billNoSet;
    }

    /**
     * Selects the first negative row by default. specifiedDiscount, batch_discount and
     * closedCallBack all read getSelectRows()[0] of the negative grid.
     */
    @Override
    public void afterBindData(EventObject e) {
        EntryGrid grid = getControl("negativeentry");
        // 默认选择第一条
        grid.selectRows(0);
    }

    @Override
    public void registerListener(EventObject e) {
        // btnok builds and returns the result. The advcontoolbarap1 item clicks handle
        // batch_discount and batch_undiscount in itemClick.
        this.addClickListeners("btnok");
        this.addItemClickListeners("advcontoolbarap1");
    }

    /**
     * Keeps the amount cell and the rate cell in step. An amount sets the rate to |amount| / base,
     * where base is taxamount plus discountamount, rounded to 2 places half-up. Example: base 80
     * and input 20 gives an amount of -20 and a rate of 0.25. If |amount| is larger than the row's
     * unspecified value, the rate is set to 0. beginInit and endInit stop the rate write from
     * firing this handler again, and updateView then refreshes the cell.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        if (PositiveEntry.POSITIVE_SPECIFI.equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            BigDecimal specifi = (BigDecimal)changeData.getNewValue();
            // 正数自动转为负数
            if (specifi.compareTo(BigDecimal.ZERO) > 0) {
                // A positive input is replaced by its negation. That setValue fires this handler
                // again with the negative value, but the current call still finishes, and because
                // it uses the absolute value it writes the same rate.
                if (MathUtils.isNullOrZero(specifi)) {
                    return;
                }
                if (specifi.compareTo(BigDecimal.ZERO) > 0) {
                    model.setValue(PositiveEntry.POSITIVE_SPECIFI, specifi.negate(), changeData.getRowIndex());
                }
            }
            // The bound check uses the row's remaining unspecified value, while the division below
            // uses the full base from getRowTaxAmount.
            BigDecimal unSpcifiedAmount = (BigDecimal)model.getValue(PositiveEntry.POSITIVE_UNSPECIFIED, changeData.getRowIndex());
            BigDecimal discountRate = BigDecimal.ZERO;
            // 反算指定比例
            if (specifi.abs().compareTo(unSpcifiedAmount) <= 0) {
                // Scale 2 with rounding mode 4, which is ROUND_HALF_UP.
                discountRate = specifi.abs().divide(getRowTaxAmount(changeData), 2, 4);
            }
            model.beginInit();
            model.setValue(PositiveEntry.POSITIVE_SPECIFI_DISCOUNT, discountRate, changeData.getRowIndex());
            model.endInit();
            this.getView().updateView(PositiveEntry.POSITIVE_SPECIFI_DISCOUNT, changeData.getRowIndex());
        } else if (PositiveEntry.POSITIVE_SPECIFI_DISCOUNT.equals(e.getProperty().getName())) {
            // Rate to amount: amount = -(base × rate), at scale 2 half-up. Example: base 80 and
            // rate 0.25 give -20.00. A rate of zero is ignored, so clearing the rate leaves the
            // amount as it was.
            ChangeData changeData = e.getChangeSet()[0];
            BigDecimal newValue = (BigDecimal)changeData.getNewValue();
            // 比例为0时不处理
            if (newValue.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            model.beginInit();
            model.setValue(PositiveEntry.POSITIVE_SPECIFI, getRowTaxAmount(changeData).negate().multiply(newValue).setScale(2, 4), changeData.getRowIndex());
            model.endInit();
            this.getView().updateView(PositiveEntry.POSITIVE_SPECIFI, changeData.getRowIndex());
        }

    }

    /**
     * Base amount of the changed row: its tax-inclusive amount plus its existing, negative,
     * discount amount.
     */
    private BigDecimal getRowTaxAmount(ChangeData changeData) {
        IDataModel model = this.getModel();
        BigDecimal taxAmount = (BigDecimal)model.getValue(PositiveEntry.POSITIVE_TAXAMOUNT, changeData.getRowIndex());
        BigDecimal discountAmount = (BigDecimal)model.getValue(PositiveEntry.POSITIVE_DISCOUNTAMOUNT, changeData.getRowIndex());
        taxAmount = taxAmount.add(discountAmount);
        return taxAmount;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the form's "ok" and "cancel" operations finish, applying or undoing an
        // assignment on the selected positive row.
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "ok":
                this.specifiedDiscount();
                break;
            case "cancel":
                this.unSpecifiedDiscount();
                break;
            default:
                break;
        }
    }

    /**
     * 指定折扣操作
     */
    private void specifiedDiscount() {
        // Assigns the typed amount from the selected negative row to the first selected positive
        // row. It returns silently when no positive row is selected or when both input cells are
        // zero. Otherwise it checks the sign, the tax rate and both remaining amounts in turn, and
        // shows a tip and stops at the first check that fails.
        EntryGrid negativeEntry = this.getControl("negativeentry");
        int negativeIndex = negativeEntry.getSelectRows()[0];
        EntryGrid positiveEntry = this.getControl("positiveentry");
        if (positiveEntry.getSelectRows().length == 0) {
            return;
        }
        int positiveIndex = positiveEntry.getSelectRows()[0];

        BigDecimal specifi = (BigDecimal)this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFI, positiveIndex);
        BigDecimal specifiRate = (BigDecimal)this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFI_DISCOUNT, positiveIndex);
        if (specifi.compareTo(BigDecimal.ZERO) == 0 && specifiRate.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // propertyChanged negates positive inputs, and this check rejects any positive amount that
        // is still present.
        if (specifi.compareTo(BigDecimal.ZERO) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写负数的金额", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_0", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // 指定数为空根据指定比例反算
        if (specifi.compareTo(BigDecimal.ZERO) == 0) {
            // With no amount typed, the amount is -(taxamount × rate) at 2 places half-up, using
            // taxamount alone without the discount. Example: taxamount 100 and rate 0.1 give
            // -10.00.
            BigDecimal taxAmount = (BigDecimal)this.getModel().getValue(PositiveEntry.POSITIVE_TAXAMOUNT, positiveIndex);
            specifi = taxAmount.multiply(specifiRate).setScale(2, 4).negate();
        }

        // 校验选中的正负数行税率一致
        String taxRateStr = (String)this.getModel().getValue(PositiveEntry.POSITIVE_TAXRATE, positiveIndex);
        // The rates are compared as strings with equals, so two strings that spell the same number
        // in different ways count as different.
        if (!taxRateStr.equals(this.getModel().getValue(NegativeEntry.NEGATIVE_TAXRATE, negativeIndex))) {
            this.getView().showTipNotification(ResManager.loadKDString("选中的负数行与指定正数行税率不同，无法指定", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_1", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // 校验金额是否大于负数行的待指定金额
        BigDecimal negativeUnSpecified = (BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_UNSPECIFIED, negativeIndex);
        // Both values are negative. Example: an amount of -30 against an unspecified value of -20
        // gives -30 < -20, so it is rejected because it would overshoot the negative row.
        if (specifi.compareTo(negativeUnSpecified) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本次指定金额不能大于选中负数行待指定含税金额", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_2", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // 校验金额是否大于正数行的待指定行的金额
        BigDecimal unSpecifiedAmount = (BigDecimal)this.getModel().getValue(PositiveEntry.POSITIVE_UNSPECIFIED, positiveIndex);
        // The positive side is compared by magnitude. Example: |-30| against an unspecified value
        // of 25 is rejected.
        if (specifi.abs().compareTo(unSpecifiedAmount) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本次指定金额不能大于当前正数行可被指定金额", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_3", "imc-sim-formplugin", new Object[0]));
            return;
        }

        specifiedDiscount(negativeIndex, positiveIndex, specifi);

        // 清空填写框
        this.getModel().setValue(PositiveEntry.POSITIVE_SPECIFI, BigDecimal.ZERO, positiveIndex);
        // Clears both input cells after a successful assignment. Writing zero to the rate cell
        // does nothing in propertyChanged.
        this.getModel().setValue(PositiveEntry.POSITIVE_SPECIFI_DISCOUNT, 0, positiveIndex);
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("指定成功，本次已指定%s", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_7", "imc-sim-formplugin", new Object[0]), specifi.setScale(2, 4)));
    }

    /**
     * Applies one assignment of a negative amount specifi, and is shared by the single and batch
     * paths. On the positive row, specified grows and unspecified shrinks by |specifi|. On the
     * negative row, specified becomes more negative and unspecified moves toward zero. Example: a
     * negative row unspecified at -50 with specifi -20 ends at -30 unspecified and -20 specified.
     * The assignment's tax is then worked out, added to the negative row's specified tax, and
     * merged into the cached record for this negative and positive pair.
     */
    private void specifiedDiscount(int negativeIndex, int positiveIndex, BigDecimal specifi) {
        IDataModel model = this.getModel();
        // 更新正数行的金额
        BigDecimal specifiedAmount = (BigDecimal)this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFIED, positiveIndex);
        BigDecimal unSpecifiedAmount = (BigDecimal)this.getModel().getValue(PositiveEntry.POSITIVE_UNSPECIFIED, positiveIndex);
        model.setValue(PositiveEntry.POSITIVE_SPECIFIED, specifiedAmount.add(specifi.abs()), positiveIndex);
        model.setValue(PositiveEntry.POSITIVE_UNSPECIFIED, unSpecifiedAmount.subtract(specifi.abs()), positiveIndex);

        // 更新折扣行的金额
        BigDecimal negativeUnSpecified = (BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_UNSPECIFIED, negativeIndex);
        // The positive row's tax rate is used; both callers first check that it equals the
        // negative row's rate.
        String taxRateStr = (String)this.getModel().getValue(PositiveEntry.POSITIVE_TAXRATE, positiveIndex);

        // 处理负数行
        BigDecimal negativeSpecified = (BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED, negativeIndex);
        model.setValue(NegativeEntry.NEGATIVE_SPECIFIED, negativeSpecified.add(specifi), negativeIndex);
        BigDecimal negativeUnSpecifiedAmount = negativeUnSpecified.subtract(specifi);
        model.setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, negativeUnSpecified.subtract(specifi), negativeIndex);

        // 计算税额，如果折扣行待指定为0,已指定剩余税额
        BigDecimal specifyTax = BigDecimal.ZERO;
        // When the negative row is now fully assigned, the assignment takes all of the row's tax
        // not yet given out. Any rounding difference from earlier assignments therefore lands in
        // the last one, and the specified tax ends exactly equal to the row's tax.
        if (negativeUnSpecifiedAmount.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal tax = (BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_TAX, negativeIndex);
            specifyTax = tax.subtract((BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, negativeIndex));
        } else {
            // Otherwise the tax is taken out of the tax-inclusive amount: specifi × rate / (1 +
            // rate), at 2 places half-up. Example: -113 at a rate of 0.13 gives -14.69 / 1.13 =
            // -13.00. The rate string must parse as a decimal such as "0.13".
            BigDecimal taxRate = new BigDecimal(taxRateStr);
            specifyTax = specifi.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);
        }
        // 更新负数行待指定金额和已指定税额
        model.setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, negativeUnSpecifiedAmount, negativeIndex);
        model.setValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX,
            ((BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, negativeIndex)).add(specifyTax), negativeIndex);

        String negativeId = (String)model.getValue(NegativeEntry.NEGATIVEID, negativeIndex);
        String positiveId = (String)model.getValue(PositiveEntry.POSITIVEID, positiveIndex);
        // 记录指定关联关系
        String positiveRelation = this.getPageCache().get(POSITIVE_RELATION);
        List<SpecifiedDiscountRelationDTO> relationList = JSONObject.parseArray(positiveRelation, SpecifiedDiscountRelationDTO.class);
        relationList = relationList == null ? new ArrayList<>() : relationList;
        // There is at most one record per pair of negative id and positive id, and repeated
        // assignments add their amount and tax into it. A new record also stores negativeIndex,
        // which unSpecifiedDiscount(int) uses to find the negative row again.
        Optional<SpecifiedDiscountRelationDTO> first = relationList.stream()
                .filter(relation -> relation.getsBillId().equals(negativeId) && relation.gettBillId().equals(positiveId))
                .findFirst();
        if (first.isPresent()) {
            SpecifiedDiscountRelationDTO relation = first.get();
            relation.setSpecifiedAmount(relation.getSpecifiedAmount().add(specifi));
            relation.setSpecifiedTax(relation.getSpecifiedTax().add(specifyTax));
        } else {
            relationList.add(new SpecifiedDiscountRelationDTO(negativeId, positiveId, negativeIndex, specifi, specifyTax));
        }
        // The whole list is serialized back, so the cache always holds the full current set of
        // records.
        this.getPageCache().put(POSITIVE_RELATION, JSONObject.toJSONString(relationList));
    }

    /**
     * 取消指定操作
     */
    private void unSpecifiedDiscount() {
        // Undoes the assignments of the first selected positive row only. The success message is
        // shown even when that row had nothing assigned.
        EntryGrid grid = this.getControl("positiveentry");
        if (grid.getSelectRows().length == 0) {
            return;
        }
        this.unSpecifiedDiscount(grid.getSelectRows()[0]);
        this.getView().showSuccessNotification(ResManager.loadKDString("取消指定成功", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_5", "imc-sim-formplugin", new Object[0]));
    }

    /**
     * 将正数行取消指定
     */
    private void unSpecifiedDiscount(int selectIndex) {
        // Resets the positive row to its full base and gives every cached assignment for it back
        // to the negative rows. Rows with nothing specified are left alone, and no cache entry is
        // touched for them.
        IDataModel model = this.getModel();

        // 该行已指定金额为0时无需处理
        BigDecimal positiveSpecifiedAmount = (BigDecimal)this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFIED, selectIndex);
        if (positiveSpecifiedAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // The unspecified value is reset to taxamount plus discountamount, not raised by the
        // specified sum, so all assignments on the row are dropped together.
        BigDecimal taxAmount = ((BigDecimal)model.getValue(PositiveEntry.POSITIVE_TAXAMOUNT, selectIndex))
            .add((BigDecimal)model.getValue(PositiveEntry.POSITIVE_DISCOUNTAMOUNT, selectIndex));
        model.setValue(PositiveEntry.POSITIVE_SPECIFIED, BigDecimal.ZERO, selectIndex);
        model.setValue(PositiveEntry.POSITIVE_UNSPECIFIED, taxAmount, selectIndex);

        // 获取缓存的已指定折扣关系，在减去已指定金额
        String positiveId = (String)this.getModel().getValue(PositiveEntry.POSITIVEID, selectIndex);
        List<SpecifiedDiscountRelationDTO> relationList =
            JSONObject.parseArray(this.getPageCache().get(POSITIVE_RELATION), SpecifiedDiscountRelationDTO.class);
        List<SpecifiedDiscountRelationDTO> relations = relationList.stream()
            .filter(relation -> relation.gettBillId().equals(positiveId))
            .collect(Collectors.toList());
        // 遍历处理每条指定数据
        for (SpecifiedDiscountRelationDTO relation : relations) {
            // The negative row is found by the row index stored with the record, not by its id, so
            // this relies on the negative grid keeping its row order.
            Integer index = relation.getIndex();
            BigDecimal specifiedAmount = (BigDecimal)model.getValue(NegativeEntry.NEGATIVE_SPECIFIED, index);
            BigDecimal unSpecifiedAmount = (BigDecimal)model.getValue(NegativeEntry.NEGATIVE_UNSPECIFIED, index);
            BigDecimal specifiedTax = (BigDecimal)model.getValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, index);
            model.setValue(NegativeEntry.NEGATIVE_SPECIFIED, specifiedAmount.subtract(relation.getSpecifiedAmount()), index);
            model.setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, unSpecifiedAmount.add(relation.getSpecifiedAmount()), index);
            model.setValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, specifiedTax.subtract(relation.getSpecifiedTax()), index);
        }
        // 删除缓存关系
        relationList.removeAll(relations);
        // The filtered list holds the same instances as relationList, so removeAll drops exactly
        // the records that were just reversed before the list is cached again.
        this.getPageCache().put(POSITIVE_RELATION, JSONObject.toJSONString(relationList));
    }

    /**
     * Only btnok is handled here; the ok and cancel operations go through afterDoOperation.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            if (isManualSpecifiedDiscount()) {
                manualSpecifiedDiscount();
            } else {
                createInvoiceItemsAndRelation();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Checks the selection before opening the batch dialog. At least one positive row must be
        // selected, the selected negative row must have something left to assign, every selected
        // positive row must share the negative row's tax rate, and the positive rows' unspecified
        // values must sum to more than zero. The dialog gets the row count, the negative row's
        // unspecified value and that sum, each rounded to 2 places half-up, and its result comes
        // back in closedCallBack.
        if ("batch_discount".equals(evt.getItemKey())) {
            IDataModel model = this.getModel();
            EntryGrid entry = this.getControl("positiveentry");
            int[] positiveSelectRows = entry.getSelectRows();
            if (positiveSelectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择批量折扣的行", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_9", "imc-sim-formplugin", new Object[0]));
                return;
            }
            EntryGrid negativeEntry = this.getControl(NegativeEntry.ENTRY_NAME);
            BigDecimal negativeUnSpecifiedAmount = (BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_UNSPECIFIED,
                negativeEntry.getSelectRows()[0]);
            if (MathUtils.isNullOrZero(negativeUnSpecifiedAmount)) {
                this.getView().showTipNotification(ResManager.loadKDString("选中的负数行待指定含税金额为0，不能批量折扣", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_10", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // The sum of remaining amounts is later passed to the dialog, and closedCallBack
            // computes the same sum again to split the total.
            BigDecimal sumUnSpecifiedAmount = BigDecimal.ZERO;
            for (int positiveIndex : positiveSelectRows) {
                // 校验选中的正负数行税率一致
                String taxRateStr = (String)this.getModel().getValue(PositiveEntry.POSITIVE_TAXRATE, positiveIndex);
                if (!taxRateStr.equals(this.getModel().getValue(NegativeEntry.NEGATIVE_TAXRATE, negativeEntry.getSelectRows()[0]))) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的负数行与指定正数行税率不同，无法指定", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_1", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                BigDecimal unSpecifiedAmount = (BigDecimal)model.getValue(PositiveEntry.POSITIVE_UNSPECIFIED, positiveIndex);
                sumUnSpecifiedAmount = sumUnSpecifiedAmount.add(unSpecifiedAmount);
            }
            // 正数行待指定合计为0不拉起该页面
            if (sumUnSpecifiedAmount.compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("合计待指定正数行含税金额不能为0", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_11", "imc-sim-formplugin", new Object[0]));
                return;
            }

            BigDecimal canDiscountAmount = (BigDecimal)this.getModel().getValue(NegativeEntry.NEGATIVE_UNSPECIFIED,
                negativeEntry.getSelectRows()[0]);
            Map<String, Object> param = new HashMap<>(4);
            param.put("rows", positiveSelectRows.length);
            param.put("canDiscountAmount", canDiscountAmount.setScale(2, 4));
            param.put("sumUnSpecifiedAmount", sumUnSpecifiedAmount.setScale(2, 4));
            ViewUtil.openDialog(this, param, "sim_process_batchdiscount",
                    "sim_process_batchdiscount");
        } else if ("batch_undiscount".equals(evt.getItemKey())) {
            EntryGrid entry = this.getControl("positiveentry");
            int[] positiveSelectRows = entry.getSelectRows();
            for (int positiveSelectRow : positiveSelectRows) {
                unSpecifiedDiscount(positiveSelectRow);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("取消指定成功", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_5", "imc-sim-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Returns from the batch dialog with one total amount D, shared out across the selected
        // positive rows in proportion to their unspecified values.
        if ("sim_process_batchdiscount".equals(closedCallBackEvent.getActionId())
                && closedCallBackEvent.getReturnData() != null) {
            IDataModel model = this.getModel();
            BigDecimal discountAmount = (BigDecimal)closedCallBackEvent.getReturnData();
            // Each row except the last gets unspecified / sum (6 places) × D, truncated toward
            // zero to 2 places by ROUND_DOWN. The last row gets whatever is left, so the shares
            // add up exactly to D. Example: D = 10 with rows of 30 and 70 gives 3.00 and 7.00, and
            // D = 10 with 1 and 2 gives 3.33 and 6.67.
            BigDecimal remainDiscountAmount = (BigDecimal)closedCallBackEvent.getReturnData();

            EntryGrid negativeEntry = this.getControl("negativeentry");
            EntryGrid entry = this.getControl("positiveentry");
            int[] positiveSelectRows = entry.getSelectRows();
            // The sum is taken before any share is applied. Each row's unspecified value is read
            // before its own assignment, and assigning one row does not change the others.
            BigDecimal sumUnSpecifiedAmount = BigDecimal.ZERO;
            for (int positiveSelectRow : positiveSelectRows) {
                BigDecimal unSpecifiedAmount = (BigDecimal)model.getValue(PositiveEntry.POSITIVE_UNSPECIFIED, positiveSelectRow);
                sumUnSpecifiedAmount = sumUnSpecifiedAmount.add(unSpecifiedAmount);
            }
            for (int i = 0; i < positiveSelectRows.length; i++) {
                BigDecimal specifi = remainDiscountAmount;
                if (i != positiveSelectRows.length - 1) {
                    BigDecimal unSpecifiedAmount = (BigDecimal)model.getValue(PositiveEntry.POSITIVE_UNSPECIFIED,
                            positiveSelectRows[i]);
                    specifi = unSpecifiedAmount
                            .divide(sumUnSpecifiedAmount, 6, 4)
                            .multiply(discountAmount).setScale(2, BigDecimal.ROUND_DOWN);
                    remainDiscountAmount = remainDiscountAmount.subtract(specifi);
                }
                // Zero shares are skipped, so no empty record is cached.
                if (specifi.compareTo(BigDecimal.ZERO) != 0) {
                    specifiedDiscount(negativeEntry.getSelectRows()[0], positiveSelectRows[i], specifi);
                }
            }
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("批量折扣成功，本次已折扣%s",
                "BillSplitWorkbenchSpecifiedDiscountRowPlugin_8",
                "imc-sim-formplugin", new Object[0]), discountAmount.setScale(2, 4)));
        }
    }

    /**
     * Manual mode result. The items are rebuilt in positive grid order: each positive line, then
     * its existing discount line, then for assigned rows a discount line that takes in the cached
     * amounts, either the existing one or a new clone. Negative lines are not copied, and their
     * amounts live on inside discount lines. Relations of positive and discount lines are kept.
     * Each assignment adds a copy of the negative line's relation that points at the discount
     * line, and the result is returned to the parent before the dialog closes.
     */
    private void manualSpecifiedDiscount() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray items = (JSONArray)customParams.get("items");

        // 明细id和明细json映射
        Map<String, JSONObject> idItemsMap = items.stream()
            .map(item -> (JSONObject)item)
            .collect(Collectors.toMap(k -> k.getString("id"), v -> v, (v1, v2) -> v1));
        // When ids repeat in items, the id-to-item map keeps the first item with that id.
        EntryGrid entry = this.getControl("positiveentry");
        DynamicObject[] positiveEntry = entry.getEntryData().getDataEntitys();

        JSONObject invRelation = (JSONObject)customParams.get("invRealtion");
        // 原有明细关系集合
        JSONArray relations = (JSONArray)invRelation.values().toArray()[0];
        // 取出正数行及其折扣行的关系,剩余为负数行的关系
        JSONArray newRelations = getNewRelations(positiveEntry, relations);
        // 剩余关系 <Key> 明细id <Value> 关系json
        Map<String, JSONObject> negativeRelationJson = new HashMap<>(relations.size());
        for (int i = 0; i < relations.size(); i++) {
            JSONObject jsonObject = relations.getJSONObject(i);
            negativeRelationJson.put(jsonObject.getString("tdetailid"), jsonObject);
        }

        // The same cached records written by specifiedDiscount(int,int,BigDecimal) drive which
        // discount lines get built here.
        List<SpecifiedDiscountRelationDTO> specifiedDiscountRelationList =
            JSONObject.parseArray(this.getPageCache().get(POSITIVE_RELATION), SpecifiedDiscountRelationDTO.class);

        JSONArray newItems = new JSONArray();
        for (DynamicObject positive : positiveEntry) {
            String positiveId = positive.getString("positiveid");
            // 添加正常行记录
            JSONObject normalItem = idItemsMap.get(positiveId);
            // The positive line is appended as it is, and its relations were already moved by
            // getNewRelations.
            newItems.add(normalItem);

            // 已有折扣行的正数行,保留原折扣行
            String discountId = positive.getString(PositiveEntry.POSITIVEDISCOUNTID);
            // A row that already had a discount line keeps it in place right after the positive
            // line.
            if (StringUtils.isNotBlank(discountId)) {
                JSONObject originDiscountItem = idItemsMap.get(discountId);
                newItems.add(originDiscountItem);
            }

            BigDecimal specifiedAmount = positive.getBigDecimal(PositiveEntry.POSITIVE_SPECIFIED);
            // Rows with nothing assigned add only their own lines.
            if (specifiedAmount.compareTo(BigDecimal.ZERO) == 0) continue;

            // 处理指定行
            List<SpecifiedDiscountRelationDTO> specifiedDiscountRelations = specifiedDiscountRelationList.stream()
                .filter(relation -> relation.gettBillId().equals(positiveId)).collect(Collectors.toList());

            // 如果存在折扣行取已有行,不存在则克隆上一行作为折扣行
            JSONObject discountItem = null;
            // discountItem starts as the existing discount line, if there is one. When there is
            // none, the first assignment creates a clone, and later assignments for the same
            // positive row add into that clone.
            if (StringUtils.isNotBlank(discountId)) {
                discountItem = idItemsMap.get(discountId);
            }

            for (SpecifiedDiscountRelationDTO discount : specifiedDiscountRelations) {
                String negativeId = discount.getsBillId();
                // The negative line's relation is looked up by negative id and cloned, so the
                // original record is not changed. The clone keeps its other fields, while amount,
                // tax, num and price are replaced.
                JSONObject relation = negativeRelationJson.get(negativeId);
                JSONObject newRelation = BillSplitWorkBenchMergeHelper.cloneJSONObject(relation);
                newRelation.put("amount", discount.getSpecifiedAmount().subtract(discount.getSpecifiedTax()));
                newRelation.put("tax", discount.getSpecifiedTax());
                newRelation.put("num", BigDecimal.ZERO);
                newRelation.put("price", BigDecimal.ZERO);
                if (discountItem == null) {
                    // At this point the last item is the positive line itself, because it had no
                    // discount line. It is marked rowtype "2", meaning it has a discount, and its
                    // clone becomes the discount line with rowtype "1".
                    JSONObject preItem = newItems.getJSONObject(newItems.size() - 1);
                    preItem.put("rowtype", "2");
                    discountItem = BillSplitWorkBenchMergeHelper.cloneJSONObject(preItem);
                    // 重新生成折扣行指定行id
                    discountItem.put("id", "items" + RandomString.getRandom(32));
                    discountItem.put("specification", "");
                    discountItem.put("unit", "");
                    discountItem.put("unitprice", BigDecimal.ZERO);
                    discountItem.put("taxunitprice", BigDecimal.ZERO);
                    discountItem.put("num", BigDecimal.ZERO);
                    discountItem.put("rowtype", "1");

                    // The amount is stored net of tax. Example: a specified amount of -113 with
                    // tax -13 gives an amount of -100 and a taxamount of -113.
                    discountItem.put("amount", discount.getSpecifiedAmount().subtract(discount.getSpecifiedTax()));
                    discountItem.put("tax", discount.getSpecifiedTax());
                    discountItem.put("taxamount", discount.getSpecifiedAmount());

                    newItems.add(discountItem);
                } else {
                    // Later assignments add to the same line, keeping amount + tax = taxamount.
                    discountItem.put("amount", discountItem.getBigDecimal("amount").add(discount.getSpecifiedAmount()).subtract(discount.getSpecifiedTax()));
                    discountItem.put("tax", discountItem.getBigDecimal("tax").add(discount.getSpecifiedTax()));
                    discountItem.put("taxamount", discountItem.getBigDecimal("taxamount").add(discount.getSpecifiedAmount()));
                }
                // The relation now points at the discount line instead of the negative line.
                newRelation.put("tdetailid", discountItem.get("id"));
                newRelations.add(newRelation);
            }
        }
        // The caller's custom parameter map is updated in place and returned whole.
        customParams.put("items", newItems);
        invRelation.put((String)invRelation.keySet().toArray()[0], newRelations);
        customParams.put("invRealtion", invRelation);
        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }

    /**
     * Returns every relation whose tdetailid is a positive line id or its discount line id, and
     * removes each of them from the relations array passed in. The caller relies on that removal
     * to leave only the other relations behind.
     */
    private JSONArray getNewRelations(DynamicObject[] positiveEntry, JSONArray relations) {
        // 获取折扣行和正数行的id集合
        Set<String> positiveSet = new HashSet<>(positiveEntry.length);
        for (DynamicObject positive : positiveEntry) {
            positiveSet.add(positive.getString("positiveid"));
            String positiveDiscountId = positive.getString("positivediscountid");
            if (StringUtils.isNotBlank(positiveDiscountId)) {
                positiveSet.add(positiveDiscountId);
            }
        }

        // 将正数行和折扣行的关系从原关系中移出
        JSONArray newRelations = new JSONArray();
        // iterator.remove changes the caller's array while the matching relations are moved.
        Iterator<Object> iterator = relations.iterator();
        while (iterator.hasNext()) {
            JSONObject relation = (JSONObject)iterator.next();
            if (positiveSet.contains(relation.getString("tdetailid"))) {
                iterator.remove();
                newRelations.add(relation);
            }
        }
        return newRelations;
    }

    /**
     * Merge mode result. Every negative row must be fully assigned, with unspecified exactly zero;
     * otherwise a tip gives the row number counted from 1 and nothing is returned. The items are
     * rebuilt like the manual path, but the new discount lines come from dealSpecifiedDiscountRow
     * and the negative relations are split up by dealRelations.
     */
    private void createInvoiceItemsAndRelation() {
        EntryGrid negativeEntry = this.getControl("negativeentry");
        DynamicObject[] negativeObjs = negativeEntry.getEntryData().getDataEntitys();
        for (int i = 0; i < negativeObjs.length; i++) {
            BigDecimal unspecifiedAmount = negativeObjs[i].getBigDecimal(NegativeEntry.NEGATIVE_UNSPECIFIED);
            // compareTo ignores scale, so 0.00 counts as zero.
            if (unspecifiedAmount.compareTo(BigDecimal.ZERO) != 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行待指定负数行的待指定含税金额不为0",
                        "BillSplitWorkbenchSpecifiedDiscountRowPlugin_6",
                        "imc-sim-formplugin", new Object[0]), i + 1));
                return;
            }
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject billInvoiceJson = (JSONObject)customParams.get("treatmentInvoiceList");
        // 取第一个单据id对应的发票作为合并发票
        String mergeBillId = billInvoiceJson.keySet().toArray(new String[0])[0];
        // The first invoice of the first bill id in keySet order becomes the merged invoice.
        // Positive and discount line ids are looked up only in its items.
        JSONObject mergeInvoice = billInvoiceJson.getJSONArray(mergeBillId).getJSONObject(0);
        // 获取原有正数行和记录
        Map<String, JSONObject> idItemsMap = mergeInvoice.getJSONArray("items").stream()
            .map(item -> (JSONObject)item)
            .collect(Collectors.toMap(k -> k.getString("id"), v -> v, (v1, v2) -> v1));
        // The relations come from the same first bill id, and the result is written back under it.
        JSONObject invRelation = (JSONObject)customParams.get("invRealtion");
        List<JSONObject> relationList =
            invRelation.getJSONArray(mergeBillId).stream().map(relation -> (JSONObject)relation).collect(Collectors.toList());

        List<SpecifiedDiscountRelationDTO> specifiedDiscountRelationList =
            JSONObject.parseArray(this.getPageCache().get(POSITIVE_RELATION), SpecifiedDiscountRelationDTO.class);

        // 处理折扣新的发票明细列表和关系
        EntryGrid entry = this.getControl("positiveentry");
        DynamicObject[] positiveEntry = entry.getEntryData().getDataEntitys();
        JSONArray newItems = new JSONArray();
        JSONArray newRelations = new JSONArray();
        List<SpecifiedDiscountRelationDTO> relationArr = new ArrayList<>();
        for (DynamicObject positive : positiveEntry) {
            String positiveId = positive.getString("positiveid");
            // 匹配原有正数行,推入新明细,并匹配正数行的关系
            JSONObject normalItem = idItemsMap.get(positiveId);
            newItems.add(normalItem);
            // 添加关系
            newRelations.addAll(relationList.stream()
                .filter(relation -> relation.getString("tdetailid").equals(normalItem.getString("id"))).collect(Collectors.toList()));

            // 已有折扣行的正数行,保留原折扣行
            String discountId = positive.getString(PositiveEntry.POSITIVEDISCOUNTID);
            if (StringUtils.isNotBlank(discountId)) {
                JSONObject originDiscountItem = idItemsMap.get(discountId);
                newItems.add(originDiscountItem);
                // 添加已有折扣行的关系
                newRelations.addAll(relationList.stream()
                    .filter(relation -> relation.getString("tdetailid").equals(originDiscountItem.getString("id"))).collect(Collectors.toList()));
            }

            // 处理指定行
            BigDecimal specifiedAmount = positive.getBigDecimal(PositiveEntry.POSITIVE_SPECIFIED);
            if (specifiedAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            List<SpecifiedDiscountRelationDTO> specifiedDiscountRelations = specifiedDiscountRelationList.stream()
                .filter(relation -> relation.gettBillId().equals(positiveId))
                .collect(Collectors.toList());
            // For each assignment this appends a discount line after the positive row, or adds to
            // the one already there. It returns records pointing at that discount line, which
            // dealRelations needs.
            relationArr.addAll(dealSpecifiedDiscountRow(newItems, normalItem, specifiedDiscountRelations));
        }

        // 处理正数行指定的关系
        newRelations.addAll(dealRelations(relationList, relationArr));

        // 回写合并后的明细
        mergeInvoice.put("mergelable", "1");
        // The merged invoice is flagged with mergelable "1" before its items are replaced.
        mergeInvoice.put("items", newItems);

        invRelation.put(mergeBillId, newRelations);

        customParams.put("treatmentInvoiceList", billInvoiceJson);
        customParams.put("invRealtion", invRelation);
        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }

    /**
     * 处理正数行的指定关系
     */
    private JSONArray dealRelations(List<JSONObject> relationList, List<SpecifiedDiscountRelationDTO> specifiedDiscountRelationList) {
        // Splits the original relations of each negative line, together with its merged discount
        // line, among that negative's assignments. Relations are taken in ascending amount order.
        // If an assignment's net amount (specified − tax) is at most a relation's amount, the
        // whole relation moves to the discount line, leaves the pool and is subtracted from the
        // assignment, and the walk goes on. Otherwise a partial copy carrying the assignment's
        // amount and tax moves, the original is reduced, and the walk stops.
        JSONArray relationArr = new JSONArray();
        EntryGrid negativeEntry = this.getControl("negativeentry");
        DynamicObject[] negativeArr = negativeEntry.getEntryData().getDataEntitys();

        // 组装负数-折扣映射
        Map<String, String> negativeDiscountMap = Arrays.stream(negativeArr).collect(Collectors.toMap(k -> k.getString(NegativeEntry.NEGATIVEID),
            v -> v.getString(NegativeEntry.NEGATIVEDISCOUNTID), (v1, v2) -> v1));

        // 把指定正数行的关系按负数id分组
        Map<String, List<SpecifiedDiscountRelationDTO>> relationGroup = specifiedDiscountRelationList.stream()
            .collect(Collectors.groupingBy(SpecifiedDiscountRelationDTO::getsBillId));
        // 遍历分组对（负数）匹配自身和对应的折扣行的关系
        Set<Map.Entry<String, List<SpecifiedDiscountRelationDTO>>> entries = relationGroup.entrySet();
        // The records are grouped by negative id, and each group shares one pool of relations. An
        // earlier assignment's cuts therefore reduce what the next assignment in the group sees.
        for (Map.Entry<String, List<SpecifiedDiscountRelationDTO>> entry : entries) {
            String negativeDiscountId = negativeDiscountMap.get(entry.getKey());
            List<JSONObject> relations = relationList.stream()
                .filter(relation -> relation.getString("tdetailid").equals(entry.getKey()) || relation.getString("tdetailid").equals(negativeDiscountId))
                .sorted(Comparator.comparing(relation -> relation.getBigDecimal("amount"))).collect(Collectors.toList());

            List<SpecifiedDiscountRelationDTO> specifiedDiscountRelations = entry.getValue();
            for (int i = 0; i < specifiedDiscountRelations.size(); i++) {
                SpecifiedDiscountRelationDTO specifiedDiscountRelation = specifiedDiscountRelations.get(i);
                // 匹配正数行对应的关系,处理跨关系
                Iterator<JSONObject> iterator = relations.iterator();
                // Example with negative amounts: an assignment of -113 with tax -13 has a net of
                // -100. Against a relation of -60 with tax -7.8, -100 ≤ -60 holds, so the whole
                // relation moves and -45.2 with tax -5.2 (net -40) is left. Against a relation of
                // -150, the next step gives a copy of -40, and the original keeps -110.
                while (iterator.hasNext()) {
                    JSONObject relation = iterator.next();
                    // 当前剩余指定的不含税金额
                    BigDecimal amount = specifiedDiscountRelation.getSpecifiedAmount().subtract(specifiedDiscountRelation.getSpecifiedTax());
                    JSONObject newRelation = BillSplitWorkBenchMergeHelper.cloneJSONObject(relation);
                    // The record's amount and tax are reduced by what was moved, keeping amount =
                    // specified − tax for the next relation.
                    if (amount.compareTo(relation.getBigDecimal("amount")) <= 0) {
                        // 指定额覆盖整条关系,整条关系转到指定行
                        newRelation.put("tdetailid", specifiedDiscountRelation.gettBillId());
                        // 单位单价全部设置为空
                        newRelation.put("price", null);
                        newRelation.put("num", null);
                        // 扣减已转移关系的含税金额和税额
                        specifiedDiscountRelation.setSpecifiedAmount(specifiedDiscountRelation.getSpecifiedAmount().subtract(
                            relation.getBigDecimal("amount")).subtract(relation.getBigDecimal("tax")));
                        specifiedDiscountRelation.setSpecifiedTax(specifiedDiscountRelation.getSpecifiedTax().subtract(relation.getBigDecimal("tax")));
                        relationArr.add(newRelation);
                        iterator.remove();
                    } else {
                        // This copy takes exactly the rest of the assignment, and the original
                        // relation keeps the difference, so the next assignment starts from the
                        // reduced relation.
                        newRelation.put("amount", amount);
                        newRelation.put("tax", specifiedDiscountRelation.getSpecifiedTax());
                        newRelation.put("tdetailid", specifiedDiscountRelation.gettBillId());
                        // 单位单价全部设置为空
                        newRelation.put("price", null);
                        newRelation.put("num", null);
                        // 修正剩余的关系
                        relation.put("amount", relation.getBigDecimal("amount").subtract(amount));
                        relation.put("tax", relation.getBigDecimal("tax").subtract(specifiedDiscountRelation.getSpecifiedTax()));
                        relationArr.add(newRelation);
                        break;
                    }
                }

                // 指定一行正数可能会有多组发票明细
                if (!CollectionUtils.isEmpty(relations) && i == specifiedDiscountRelations.size() - 1) {
                    // 处理剩余的发票关系
                    for (JSONObject relation : relations) {
                        // After the last assignment of a group, any relations still in the pool
                        // all move to that assignment's discount line, so none of the negative's
                        // relations are lost. Price and num are cleared just as in the moves
                        // above.
                        JSONObject newRelation = BillSplitWorkBenchMergeHelper.cloneJSONObject(relation);
                        newRelation.put("price", null);
                        newRelation.put("num", null);
                        newRelation.put("tdetailid", specifiedDiscountRelation.gettBillId());
                        relationArr.add(newRelation);
                    }
                }
            }
        }
        return relationArr;
    }

    /**
     * 处理正常指定行
     *
     * @param newItems                      新的发票明细
     * @param normalClone                   原发票明细的正数行
     * @param specifiedDiscountRelationList 指定关系
     */
    private List<SpecifiedDiscountRelationDTO> dealSpecifiedDiscountRow(JSONArray newItems,
                                                                        JSONObject normalClone,
                                                                        List<SpecifiedDiscountRelationDTO> specifiedDiscountRelationList) {
        // For each assignment, looks at the last item added. If it is a discount line (rowtype
        // "1"), the amounts are added to it. If not, the last line is marked rowtype "2" and a
        // clone of the positive line is appended as the discount line, with a fresh id, the
        // assignment's amounts and cleared quantity and price fields. Each returned record carries
        // the negative id, the amount and the tax, and points at that discount line. After the
        // first assignment the last item is a discount line, so later ones add into it.
        List<SpecifiedDiscountRelationDTO> relationArr = new ArrayList<>(specifiedDiscountRelationList.size());
        for (SpecifiedDiscountRelationDTO specifiedDiscountRelation : specifiedDiscountRelationList) {
            JSONObject preItem = newItems.getJSONObject(newItems.size() - 1);
            // 如果已存在折扣行
            boolean isExistDiscountRow = "1".equals(preItem.getString("rowtype"));
            SpecifiedDiscountRelationDTO relation = new SpecifiedDiscountRelationDTO(specifiedDiscountRelation.getsBillId(),
                specifiedDiscountRelation.getSpecifiedAmount(),
                specifiedDiscountRelation.getSpecifiedTax());
            if (isExistDiscountRow) {
                // 指定金额累加到已有折扣行
                preItem.put("taxamount", preItem.getBigDecimal("taxamount").add(specifiedDiscountRelation.getSpecifiedAmount()));
                // Keeps amount + tax = taxamount on the line being added to.
                preItem.put("tax", preItem.getBigDecimal("tax").add(specifiedDiscountRelation.getSpecifiedTax()));
                preItem.put("amount", preItem.getBigDecimal("amount")
                    .add(specifiedDiscountRelation.getSpecifiedAmount().subtract(specifiedDiscountRelation.getSpecifiedTax())));
                relation.settBillId(preItem.getString("id"));
            } else {
                // The line before the new discount line is marked rowtype "2", which
                // setPositiveAndNegativeEntryByInvoiceItems also reads as "followed by its
                // discount line".
                preItem.put("rowtype", "2");

                JSONObject negativeClone = BillSplitWorkBenchMergeHelper.cloneJSONObject(normalClone);
                // 重新生成折扣行指定行id
                negativeClone.put("id", "items" + RandomString.getRandom(32));
                // Example: an assignment of -113 with tax -13 gives a discount line with taxamount
                // -113, tax -13 and amount -100.
                negativeClone.put("taxamount", specifiedDiscountRelation.getSpecifiedAmount());
                negativeClone.put("tax", specifiedDiscountRelation.getSpecifiedTax());
                negativeClone.put("amount", specifiedDiscountRelation.getSpecifiedAmount().subtract(specifiedDiscountRelation.getSpecifiedTax()));

                negativeClone.put("num", null);
                negativeClone.put("unitprice", null);
                negativeClone.put("taxunitprice", null);
                negativeClone.put("specification", "");
                negativeClone.put("unit", "");
                negativeClone.put("rowtype", "1");
                newItems.add(negativeClone);

                relation.settBillId(negativeClone.getString("id"));
            }
            // 更新负数关系
            relationArr.add(relation);
        }
        return relationArr;
    }
}
