/*
 * Keeps the taxation style and the deduction amount consistent with the item rows and the invoice
 * remark. changeZSFS applies a new style at once when there are no item rows. Otherwise it saves
 * the old style in the page cache under "oldZSFS" and opens a confirm whose callback id encodes
 * the new style. editDeduction validates a typed deduction and rolls it back quietly on error.
 * Both paths end in changeInvoiceRemarkByDeduction, which rewrites the leading remark segment from
 * the current style and deduction.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 征税方式（taxationstyle）与差额征税的扣除额（deduction）
 */
public class OriginalBillPluginZSFSControl {

    /**
     * Start of the remark segment this class manages. The segment runs from this prefix to the
     * first '。'.
     */
    private static final String REMARK_PREFIX = "差额征税：";

    /**
     * 征税方式变化：已有明细时确认清空明细（确认框 ZSFS_ 加方式名，取消时恢复原方式），没有明细时直接按新方式处理
     */
    public static void changeZSFS(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue) {
        // Worked out up front but only used by the confirm dialog, when rows exist.
        String callBackId = callBackId(String.valueOf(newValue));
        // With no rows there is nothing to clear, so UI state is switched directly.
        // Difference-levy styles disable taxadjust, and the reduced-tax style shows
        // reductiontaxtype.
        if (view.getModel().getEntryRowCount(OriginalBillPluginControl.ITEM) == 0) {
            if (OriginalBillPluginBaseControl.isCEStyle(String.valueOf(newValue))) {
                view.setEnable(false, "taxadjust");
            } else if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(newValue)) {
                view.setVisible(true, "reductiontaxtype");
            }
            changeInvoiceRemarkByDeduction(view);
            return;
        }
        // The old style is kept so the confirm callback can restore it on cancel. A null old value
        // is cached as "".
        view.getPageCache().put("oldZSFS", oldValue == null ? "" : oldValue.toString());
        view.showConfirm(ResManager.loadKDString("变更征税方式将清空商品明细，是否继续？", "OriginalBillPluginZSFSControl_0", "imc-sim-formplugin"),
                MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * Checks run in this order. Normal and reduced-tax come first, then difference levy, and any
     * other style falls through to ZSFS_REDUCED_LEVY.
     */
    private static String callBackId(String style) {
        if (TaxedTypeEnum.normal.getValue().equals(style)) {
            return "ZSFS_NORMAL";
        }
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(style)) {
            return "ZSFS_REDUCED_TAX";
        }
        if (OriginalBillPluginBaseControl.isCEStyle(style)) {
            return "ZSFS_DIFFERENCE_LEVY";
        }
        return "ZSFS_REDUCED_LEVY";
    }

    /**
     * 扣除额变化：只有差额征税可填，且不能超过价税合计（按绝对值），否则恢复原值；返回是否需要重算表头
     */
    public static boolean editDeduction(AbstractFormPlugin plugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        IDataModel model = view.getModel();
        // A null deduction counts as zero, so clearing the field always passes the style check.
        BigDecimal deduction = newValue == null ? BigDecimal.ZERO : newValue;
        String message = null;
        // A non-zero deduction is rejected on any style that is not difference levy. Zero is
        // always allowed.
        if (deduction.signum() != 0 && !OriginalBillPluginBaseControl.isCETaxStyle(view)) {
            message = ResManager.loadKDString("只有差额征税的单据才能填写扣除额", "OriginalBillPluginZSFSControl_1", "imc-sim-formplugin");
        } else if (deduction.abs().compareTo(model.getDataEntity().getBigDecimal("totalamount").abs()) > 0) {
            message = ResManager.loadKDString("扣除额不能大于价税合计", "OriginalBillPluginZSFSControl_2", "imc-sim-formplugin");
        }
        if (message != null) {
            view.showTipNotification(message);
            // Puts the previous deduction back without firing this handler again.
            OriginalBillPluginControl.setQuietly(view, "deduction", oldValue, -1);
            // false tells the caller that header totals need no recalculation.
            return false;
        }
        changeInvoiceRemarkByDeduction(view);
        return true;
    }

    /** 差额征税且有扣除额时备注以“差额征税：扣除额。”开头，否则去掉这一段 */
    public static void changeInvoiceRemarkByDeduction(IFormView view) {
        IDataModel model = view.getModel();
        String remark = model.getValue("invoiceremark") == null ? "" : model.getValue("invoiceremark").toString();
        // Drops any existing managed segment first. For example, "差额征税：12.50。abc" becomes "abc". A
        // prefix with no '。' after it is left alone.
        if (remark.startsWith(REMARK_PREFIX) && remark.indexOf('。') > 0) {
            remark = remark.substring(remark.indexOf('。') + 1);
        }
        BigDecimal deduction = model.getDataEntity().getBigDecimal("deduction");
        // Prepends a fresh segment only for a difference-levy style with a non-zero deduction.
        // Deduction 12.5 gives "差额征税：12.50。abc". Because the old segment is stripped first,
        // repeated calls do not stack prefixes.
        if (OriginalBillPluginBaseControl.isCETaxStyle(view) && deduction.signum() != 0) {
            remark = REMARK_PREFIX + deduction.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + "。" + remark;
        }
        // Written quietly so the remark change does not start further field events.
        OriginalBillPluginControl.setQuietly(view, "invoiceremark", remark, -1);
    }

    /** 清空商品明细及表头合计 */
    public static void deleteBillOriginalItem(IFormView view) {
        view.getModel().deleteEntryData(OriginalBillPluginControl.ITEM);
        // Totals are recounted after the delete so the header does not keep sums from the removed
        // rows.
        OriginalBillPluginControl.countHeadAmount(view.getModel());
    }
}
