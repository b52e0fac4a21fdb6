/*
 * Edits the rows of the bill's detail entry: appending a normal row, inserting a discount row
 * under a selected normal row, copying normal rows, and rebuilding rows from another collection.
 * Copies and rebuilds go through copyValues, which writes every field not in NOT_COPIED with
 * reaction switched off. Copying and rebuilding both end by recomputing the header totals.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.OriginalBillHelper;

/**
 * 开票申请单明细行：新增、折扣行、复制行、重建行。行性质（rowtype）：2 正常行（其后有折扣行时为被折扣行），1 折扣行，0 整单折扣行
 */
public class OriginalBillPluginRowControl {

    private static final String ITEM = OriginalBillPluginControl.ITEM;

    /** 复制行时不复制的字段：主键、序号和已开票、剩余可开的数据 */
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "seq", "issuedamount", "issuedtax",
            "issuedtotaltaxamount", "remainvalidnum", "remainvalidamount", "remainvalidtax", "taxdeviation", "amountdeviation",
            "numdeviation", "zeropushflag", "sourceentryid"));

    /** 在第 rowCount 行（即末尾）新增一个正常行 */
    public static void addRow(IFormView view, Integer rowCount) {
        IDataModel model = view.getModel();
        // A null rowCount appends the row after the current last row.
        int row = model.insertEntryRow(ITEM, rowCount == null ? model.getEntryRowCount(ITEM) : rowCount);
        model.setValue("rowtype", "2", row);
    }

    /** 为所选的一个没有折扣的正常行在其后加折扣行：同名、同税率 */
    public static void addDiscountRow(AbstractFormPlugin plugin, IFormView view) {
        int[] rows = ((EntryGrid) view.getControl(ITEM)).getSelectRows();
        IDataModel model = view.getModel();
        int count = model.getEntryRowCount(ITEM);
        // The request is refused unless exactly one row is selected, that row is a normal row, and
        // the row below is not already a discount row. This keeps each normal row to at most one
        // discount row directly beneath it.
        if (rows.length != 1 || !"2".equals(model.getValue("rowtype", rows[0]))
                || rows[0] + 1 < count && "1".equals(model.getValue("rowtype", rows[0] + 1))) {
            view.showTipNotification(ResManager.loadKDString("请选择一个正常行添加折扣行", "OriginalBillPluginRowControl_0", "imc-sim-formplugin"));
            return;
        }
        int row = rows[0];
        // The discount row goes directly below its row. Only its type, name, code and rate are
        // filled, and its amounts are left for the user to enter.
        int discount = model.insertEntryRow(ITEM, row + 1);
        model.setValue("rowtype", "1", discount);
        model.setValue("goodsname", model.getValue("goodsname", row), discount);
        model.setValue("goodscode", model.getValue("goodscode", row), discount);
        model.setValue("taxrate", model.getValue("taxrate", row), discount);
    }

    /** 复制所选的正常行（折扣行、整单折扣行不能复制），副本插在原行之后（被折扣行之后的折扣行之后） */
    public static void copyRow(AbstractFormPlugin plugin, IFormView view) {
        int[] rows = ((EntryGrid) view.getControl(ITEM)).getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要复制的行", "OriginalBillPluginRowControl_1", "imc-sim-formplugin"));
            return;
        }
        IDataModel model = view.getModel();
        // The selection is sorted and walked from the last row up. Copies are inserted below their
        // source, so rows still to be handled keep their indices. For example, with rows 1 and 4
        // selected, row 4 is copied to 5 first, then row 1 to 2.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int row = sorted[i];
            if (!"2".equals(model.getValue("rowtype", row))) {
                view.showTipNotification(String.format(ResManager.loadKDString("第%s行为折扣行，不能复制", "OriginalBillPluginRowControl_2",
                        "imc-sim-formplugin"), row + 1));
                continue;
            }
            // The source row is read before the insert shifts the rows that follow.
            DynamicObject source = model.getEntryEntity(ITEM).get(row);
            // When the row has a discount row beneath it, the copy goes after the discount row so
            // the pair is not split. The discount row itself is not copied.
            int after = row + 1 < model.getEntryRowCount(ITEM) && "1".equals(model.getValue("rowtype", row + 1)) ? row + 2 : row + 1;
            int copy = model.insertEntryRow(ITEM, after);
            copyValues(view, source, copy);
        }
        OriginalBillPluginControl.countHeadAmount(model);
    }

    /** 把行重建到明细中（如红蓝转换后），写值时不引起联动计算 */
    public static void warpRow(DynamicObjectCollection rows, AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        for (DynamicObject source : rows) {
            // createNewEntryRow appends each rebuilt row at the end, so the collection's order is
            // kept.
            copyValues(view, source, model.createNewEntryRow(ITEM));
        }
        OriginalBillPluginControl.countHeadAmount(model);
    }

    private static void copyValues(IFormView view, DynamicObject source, int row) {
        OriginalBillHelper.noReact(view);
        try {
            for (Map.Entry<String, Object> value : source.values().entrySet()) {
                // Fields in NOT_COPIED are skipped, so the new row gets its own key and sequence
                // and starts with no issued or remaining figures.
                if (!NOT_COPIED.contains(value.getKey())) {
                    view.getModel().setValue(value.getKey(), value.getValue(), row);
                }
            }
        } finally {
            // Reaction is restored in finally even if a setValue throws.
            OriginalBillHelper.react(view);
        }
    }
}
