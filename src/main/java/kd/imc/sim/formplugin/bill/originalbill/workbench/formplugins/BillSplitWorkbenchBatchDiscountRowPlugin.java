/*
 * Dialog that applies one discount amount across the selected bill rows. The opener passes rows,
 * canDiscountAmount and sumUnSpecifiedAmount as custom parameters. afterCreateNewData fills the
 * fields and computes a first rate, and propertyChanged keeps amount and rate in step. Pressing OK
 * checks the amount and returns it to the parent. Amounts are kept negative, and the rate is
 * |amount| divided by sumUnSpecifiedAmount at two decimals.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.utils.MathUtils;

public class BillSplitWorkbenchBatchDiscountRowPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        model.setValue("bediscountrow", formShowParameter.getCustomParam("rows"));
        BigDecimal canDiscountAmount = (BigDecimal) formShowParameter.getCustomParam("canDiscountAmount");
        model.setValue("discountamount", canDiscountAmount);
        BigDecimal sumUnSpecifiedAmount = (BigDecimal) formShowParameter.getCustomParam("sumUnSpecifiedAmount");
        model.setValue("sumunspecifiedamount", sumUnSpecifiedAmount);
        // For example, canDiscountAmount -30 and sumUnSpecifiedAmount 200 give a rate of 0.15.
        // sumUnSpecifiedAmount must be non-zero because divide throws on zero.
        model.setValue("discountrate", canDiscountAmount.abs().divide(sumUnSpecifiedAmount, 2, BigDecimal.ROUND_HALF_UP));
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is listened to, so click reacts to btnok alone.
        this.addClickListeners(new String[] {"btnok"});
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            BigDecimal canDiscountAmount = (BigDecimal) formShowParameter.getCustomParam("canDiscountAmount");
            // 输入的折扣额
            BigDecimal discountAmount = (BigDecimal) getModel().getValue("discountamount");
            // 如果输入的折扣金额为空，则取折扣率*选中行可指定金额
            if (MathUtils.isNullOrZero(discountAmount)) {
                BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate");
                // With neither an amount nor a rate, a tip is shown and the dialog stays open.
                if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("折扣金额/折扣率不能同时为空", "BillSplitWorkbenchBatchDiscountRowPlugin_0", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                // When only a rate is given, the amount is derived from it. For example, 0.15 ×
                // 200 gives -30.00, always returned as a negative amount.
                discountAmount = discountRate.multiply((BigDecimal) formShowParameter.getCustomParam("sumUnSpecifiedAmount"))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).abs().negate();
            }
            // A typed or derived amount is compared by absolute value, so the sign does not matter here.
            if (discountAmount.abs().compareTo(canDiscountAmount.abs()) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("折扣金额不能大于可折扣金额", "BillSplitWorkbenchBatchDiscountRowPlugin_1", "imc-sim-formplugin", new Object[0]));
                return;
            }

            // 选中行可指定金额
            BigDecimal sumUnSpecifiedAmount = (BigDecimal) formShowParameter.getCustomParam("sumUnSpecifiedAmount");
            // 输入的折扣金额如果大于可指定金额则提示，不关闭对话框
            if (discountAmount.abs().compareTo(sumUnSpecifiedAmount) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("折扣金额不能大于选中行剩余可指定金额", "BillSplitWorkbenchBatchDiscountRowPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }

            // Reached only after all three checks pass; the parent receives the amount, which is
            // negative whether typed or derived, and the dialog closes.
            this.getView().returnDataToParent(discountAmount);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        // 选中行可指定金额
        BigDecimal sumUnSpecifiedAmount = (BigDecimal) this.getView().getFormShowParameter().getCustomParam("sumUnSpecifiedAmount");
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        // 折扣额变更
        if ("discountamount".equals(e.getProperty().getName())) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            // A cleared or zero amount leaves the rate as it is.
            if (MathUtils.isNullOrZero(newValue)) {
                return;
            }
            // 更新折扣额负数
            if (newValue.compareTo(BigDecimal.ZERO) > 0) {
                // Setting the negated value fires this handler again with the negative amount. The
                // rate works on the absolute value, so both passes give the same result; typing 30
                // with a sum of 200 stores -30 and rate 0.15.
                getModel().setValue("discountamount", newValue.negate());
            }

            // Wrapping the update in beginInit/endInit keeps the rate change from re-entering the
            // rate branch and recomputing the amount.
            model.beginInit();
            // 更新折扣率
            model.setValue("discountrate", newValue.abs().divide(sumUnSpecifiedAmount, 2, BigDecimal.ROUND_HALF_UP));
            model.endInit();
            // The value was set silently, so the rate field is refreshed on screen explicitly.
            this.getView().updateView("discountrate");
        }
        // 折扣率变更
        else if ("discountrate".equals(e.getProperty().getName())) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            // 如果输入的折扣率为0则无影响
            if (newValue.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            // 可折扣额
            BigDecimal canDiscountAmount = (BigDecimal) this.getView().getFormShowParameter().getCustomParam("canDiscountAmount");
            // 折扣额
            BigDecimal discountAmount = newValue.multiply(sumUnSpecifiedAmount).setScale(2, BigDecimal.ROUND_HALF_UP).abs();

            model.beginInit();
            // 如果计算出的折扣额大于可折扣金额则折扣率和折扣额保持原值
            if (discountAmount.compareTo(canDiscountAmount.abs()) > 0) {
                // For example, a rate of 0.2 with a sum of 200 gives 40, which exceeds 30. The
                // current amount is kept and the old rate restored, with no change event while
                // inside init.
                discountAmount = ((BigDecimal) model.getValue("discountamount")).abs();
                model.setValue("discountrate", changeData.getOldValue());
            }

            // Whether newly derived or kept, the amount is stored negative, and the field is then
            // refreshed.
            model.setValue("discountamount", discountAmount.negate());
            model.endInit();
            this.getView().updateView("discountamount");
        }
    }
}
