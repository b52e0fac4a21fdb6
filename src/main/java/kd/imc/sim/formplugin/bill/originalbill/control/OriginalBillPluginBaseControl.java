/*
 * Answers two questions for the invoice application form: whether the bill's taxation style is one
 * of the deduction styles, and how to refresh the header totals. The refresh first recomputes the
 * totals into the model from the detail rows, then redraws the three total fields.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 开票申请单表单的基础控制
 */
public class OriginalBillPluginBaseControl {

    /** 差额征税的单据 */
    public static boolean isCETaxStyle(IFormView view) {
        return isCEStyle(String.valueOf(view.getModel().getValue("taxationstyle")));
    }

    /** 差额征税：税控发票的差额征税或数电差额征税 */
    static boolean isCEStyle(String taxationStyle) {
        return TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle);
    }

    /** 按明细重算表头合计，并刷新合计字段 */
    public static void updateBillTotalAmount(AbstractFormPlugin plugin) {
        // The totals are written into the model before the updateView calls. Without this step the
        // three fields would redraw stale sums.
        OriginalBillPluginControl.countHeadAmount(plugin.getModel());
        plugin.getView().updateView("invoiceamount");
        plugin.getView().updateView("totaltax");
        plugin.getView().updateView("totalamount");
    }
}
