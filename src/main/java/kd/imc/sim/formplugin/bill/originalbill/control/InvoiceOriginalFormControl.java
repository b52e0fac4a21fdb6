/*
 * Holds the static form rules of the invoice request bill. It covers passenger transport checks
 * that throw KDBizException on the first missing value, and enable and visibility switches for
 * header fields and detail rows. It also recalculates amounts when the exchange rate, quotation or
 * model conversion rate changes. The row switches all act on the same seven amount columns, and
 * the recalculation hands each row to OriginalBillPluginControl.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;

/**
 * 发票申请单表单控制：旅客运输服务（E09）的校验
 */
public class InvoiceOriginalFormControl {

    /**
     * 旅客运输服务须有商品明细和出行人，每位出行人的姓名、证件类型和证件号码必填
     */
    public static void dealCheckTravelerItemMethod(String billNo, DynamicObjectCollection items, DynamicObjectCollection travelers) {
        // 无出行人时不是旅客运输服务，无需校验
        if (travelers == null || travelers.isEmpty()) {
            return;
        }
        // Once travelers exist, an empty detail list is rejected before any traveler row is
        // checked.
        if (items == null || items.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s特定业务为旅客运输服务时，商品明细和出行人不能为空", "InvoiceOriginalFormControl_0", "imc-sim-formplugin"), billNo));
        }
        for (int i = 0; i < travelers.size(); i++) {
            DynamicObject traveler = travelers.get(i);
            // Stops at the first incomplete row. The message counts rows from 1, so index 0 is
            // reported as row 1.
            if (StringUtils.isBlank(traveler.get("traveler")) || StringUtils.isBlank(traveler.get("travelercardtype")) || StringUtils.isBlank(traveler.get("travelercardno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行出行人的姓名、证件类型和证件号码不能为空", "InvoiceOriginalFormControl_1", "imc-sim-formplugin"), billNo, i + 1));
            }
        }
    }

    /**
     * 每位出行人须填写交通工具类型
     */
    public static void dealCheckTransportTypeMethod(DynamicObjectCollection travelers) {
        // Uses the same first-failure, 1-based reporting as the traveler check.
        for (int i = 0; i < travelers.size(); i++) {
            if (StringUtils.isBlank(travelers.get(i).get("travelertransporttype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行出行人的交通工具类型不能为空", "InvoiceOriginalFormControl_2", "imc-sim-formplugin"), i + 1));
            }
        }
    }

    /** 明细中金额相关的字段 */
    private static final String[] AMOUNT_FIELDS = {"num", "unitprice", "taxunitprice", "amount", "taxamount", "tax", "taxrate"};

    /** 文本字段的点击由插件处理 */
    public static void addTextEditClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            // The plugin itself is registered as the listener, so clicks on every listed key
            // arrive at the plugin's click handler.
            plugin.getControl(key).addClickListener(plugin);
        }
    }

    /** 应收下推的单据：组织、发票种类和购方以应收单为准 */
    public static void botpNotEdit(AbstractFormPlugin plugin) {
        plugin.getView().setEnable(Boolean.FALSE, "orgid", "invoicetype", "buyername", "buyertaxno", "customnameid");
    }

    /** 购方名称只在单据可编辑时可改 */
    public static void buyerNameEdit(AbstractFormPlugin plugin) {
        // Enabled exactly when BillStatusEnum.isEditStatus accepts billstatus at the time of the
        // call.
        plugin.getView().setEnable(isEditStatus(plugin.getModel()), "buyername");
    }

    /** 应收下推的完整单据：明细金额以应收单为准 */
    public static void dealItemEnalbeStatus(DynamicObjectCollection items, AbstractFormPlugin plugin) {
        for (int i = 0; i < items.size(); i++) {
            // items only supplies the row count; each row index gets all seven amount columns
            // disabled.
            plugin.getView().setEnable(Boolean.FALSE, i, AMOUNT_FIELDS);
        }
    }

    /** 有物料的明细行可换计量单位 */
    public static void enableUnitChange(DynamicObjectCollection items, AbstractFormPlugin plugin) {
        for (int i = 0; i < items.size(); i++) {
            // A row without a material value gets its unit field disabled, so enabling is decided
            // row by row.
            plugin.getView().setEnable(items.get(i).get("materielfield") != null, i, "unitfield");
        }
    }

    /** 财务来源的单据：勾选差额调整后明细金额可改 */
    public static void itemEditAble(DynamicObjectCollection items, Boolean editable, AbstractFormPlugin plugin) {
        for (int i = 0; i < items.size(); i++) {
            // A null flag counts as false and disables the columns.
            plugin.getView().setEnable(Boolean.TRUE.equals(editable), i, AMOUNT_FIELDS);
        }
    }

    /** editable 列出（逗号分隔）下推单据可改的明细字段，其余金额字段不可改 */
    public static void editableInfluence(DynamicObjectCollection items, Object editable, AbstractFormPlugin plugin) {
        // Null gives an empty list, which disables all seven columns, while num,amount enables
        // only those two. Items are not trimmed, so a space after a comma stops that field from
        // matching.
        List<String> allowed = Arrays.asList(String.valueOf(editable == null ? "" : editable).split(","));
        for (int i = 0; i < items.size(); i++) {
            for (String field : AMOUNT_FIELDS) {
                plugin.getView().setEnable(allowed.contains(field), i, field);
            }
        }
    }

    /** 不在可编辑状态（暂存、免审核）或已申请的单据不可保存、不可改明细 */
    public static void notEdit(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // Either condition alone hides save and disables the whole item entry; this method never
        // re-enables them.
        if (!isEditStatus(model) || "2".equals(model.getValue("confirmstate"))) {
            plugin.getView().setVisible(Boolean.FALSE, "save");
            plugin.getView().setEnable(Boolean.FALSE, OriginalBillPluginControl.ITEM);
        }
    }

    /**
     * Shared by buyerNameEdit and notEdit, so both read billstatus the same way.
     */
    private static boolean isEditStatus(IDataModel model) {
        return BillStatusEnum.isEditStatus(model.getValue("billstatus"));
    }

    /**
     * 汇率或报价方式变化：直接报价（quotation 为 1）时本币 = 原币 × 汇率，间接报价时本币 = 原币 ÷ 汇率，按本币重算各行
     */
    public static void editExchangeRte(AbstractFormPlugin plugin, String quotation, BigDecimal exrate) {
        IDataModel model = plugin.getModel();
        // Tax-inclusive bills convert the original tax-inclusive amount, and other bills the
        // original net amount.
        boolean taxIncluded = OriginalBillPluginControl.isTaxIncluded(model);
        for (int i = 0; i < model.getEntryRowCount(OriginalBillPluginControl.ITEM); i++) {
            BigDecimal from = OriginalBillPluginControl.decimal(model.getValue(taxIncluded ? "fromtaxamount" : "fromamount", i));
            // With rate 7.1, a direct quote turns 100 into 710.00 and an indirect one turns 100
            // into 14.08. Division keeps 10 decimals so quotients like 100 ÷ 3 do not throw, but a
            // zero rate makes it throw.
            BigDecimal local = "1".equals(quotation) ? from.multiply(exrate) : from.divide(exrate, 10, RoundingMode.HALF_UP);
            OriginalBillPluginControl.calcRow(plugin.getView(), i, local.setScale(2, RoundingMode.HALF_UP), taxIncluded, null);
        }
    }

    /** 型号换算率变化 */
    public static void editModelNumRate(PropertyChangedArgs e, AbstractFormPlugin plugin, int row) {
        // Only the first change in the change set is used; its new and old values go to
        // changeModelNumRate for this row.
        OriginalBillPluginControl.changeModelNumRate(plugin.getView(), e.getChangeSet()[0].getNewValue(), e.getChangeSet()[0].getOldValue(), row);
    }

    /** 按汇率表（bd_exrate：fromcurr、tocurr、exrate、effectdate）取兑换日当日或之前最近的汇率 */
    public static void updateExrate(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        Object from = model.getValue("fromcurr");
        Object to = model.getValue("tocurr");
        Object date = model.getValue("exchangedate");
        // Without both currencies and a date, the current exrate is left untouched.
        if (StringUtils.isBlank(from) || StringUtils.isBlank(to) || date == null) {
            return;
        }
        QFilter filter = new QFilter("fromcurr", "=", ((DynamicObject) from).getPkValue()).and("tocurr", "=", ((DynamicObject) to).getPkValue())
                .and("effectdate", "<=", date);
        // Sorted by effective date descending and limited to one row. With rates effective on day
        // 1 and day 15 and an exchange date of day 10, the day 1 rate is taken; with no rate on or
        // before the date, exrate stays as it was.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "exrate,effectdate", filter.toArray(), "effectdate desc", 1);
        if (!rates.isEmpty()) {
            model.setValue("exrate", rates.get(0).getBigDecimal("exrate"));
        }
    }

    /** 文本框的按钮点击由插件处理 */
    public static void addTextEditClickListener(AbstractFormPlugin plugin, String key) {
        // Java picks this fixed-arity overload for a single key and the varargs one for none or
        // several; both register the plugin the same way.
        plugin.getControl(key).addClickListener(plugin);
    }
}
