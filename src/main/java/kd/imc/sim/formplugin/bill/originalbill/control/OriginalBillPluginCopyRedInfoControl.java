/*
 * Replaces the detail rows of a red bill with rows taken from blue invoices and locks the fields
 * that now come from those invoices. copyVatInvoiceDetail empties the entry, writes each invoice
 * item into a new row with reaction switched off, negates the quantity and amounts, and recomputes
 * the header totals once at the end.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.OriginalBillHelper;

/**
 * 红字单据从原蓝票、红字信息表或红字确认单带出明细
 */
public class OriginalBillPluginCopyRedInfoControl {

    /** 清空明细，以便带出新的明细 */
    public static void deleteRow(AbstractFormPlugin plugin) {
        plugin.getModel().deleteEntryData(OriginalBillPluginControl.ITEM);
    }

    /** 明细是否由红字信息表带出（页面缓存 callBackRedInfo） */
    public static boolean isFromRedInfo(AbstractFormPlugin plugin) {
        // Only the cached value "0" counts as coming from a red information sheet. Any other
        // value, or none, gives false.
        return "0".equals(plugin.getPageCache().get("callBackRedInfo"));
    }

    /** 从蓝票带出后，发票种类、购方和明细以蓝票为准，不再编辑 */
    public static void disableControl(AbstractFormPlugin plugin, DynamicObject invoice) {
        plugin.getView().setEnable(Boolean.FALSE, "invoicetype", "buyername", "buyertaxno", OriginalBillPluginControl.ITEM);
    }

    /** 蓝票明细取反后作为红字明细（行性质、商品、税率、单价不变，数量和金额取负） */
    public static void copyVatInvoiceDetail(AbstractFormPlugin plugin, DynamicObject[] invoices) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        deleteRow(plugin);
        // Reaction is off while the rows are filled field by field, so the change handlers do not
        // recompute from half-filled rows. The finally block switches it back on.
        OriginalBillHelper.noReact(view);
        try {
            for (DynamicObject invoice : invoices) {
                for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                    int row = model.createNewEntryRow(OriginalBillPluginControl.ITEM);
                    for (String field : new String[]{"rowtype", "goodsname", "goodscode", "specification", "unit", "taxrate", "unitprice", "taxunitprice"}) {
                        model.setValue(field, item.get(field), row);
                    }
                    for (String field : new String[]{"num", "amount", "tax", "taxamount"}) {
                        // For example, a quantity of 5 and an amount of 100.00 become -5 and
                        // -100.00. Prices are copied unchanged, so price × quantity still matches
                        // the negated amounts.
                        model.setValue(field, item.getBigDecimal(field).negate(), row);
                    }
                    // The blue item's seq is kept on the new row as originalseq.
                    model.setValue("originalseq", item.get("seq"), row);
                }
            }
        } finally {
            OriginalBillHelper.react(view);
        }
        // The totals are summed once, after all rows are written.
        OriginalBillPluginControl.countHeadAmount(model);
    }
}
