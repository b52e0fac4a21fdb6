/*
 * Starts the red flush of selected negative bills in two steps. red cancels the triggering
 * operation, checks the selection and asks for confirmation. redConfirmCallBack runs when the
 * plugin receives that dialog's close event; it executes the red operation and reports the
 * outcome.
 */
package kd.imc.sim.formplugin.bill.matchbill.control;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 负数单据与匹配单的发起充红：先确认，确认后执行充红操作
 */
public class NegativeBillMatchControl {

    /**
     * 所选单据须有且属于同一核算组织；通过时先弹出确认（回调"red"），本次操作取消
     */
    public void red(AbstractFormPlugin plugin, BeforeDoOperationEventArgs args, DynamicObject[] bills) {
        // Cancelled first so the operation never proceeds from here, even on the paths that return
        // early; the real work runs only after confirmation.
        args.setCancel(true);
        if (bills.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要发起充红的单据", "NegativeBillMatchControl_0", "imc-sim-formplugin"));
            return;
        }
        // Organization ids are compared as longs, and more than one distinct value blocks the
        // request.
        if (Arrays.stream(bills).map(bill -> DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))).distinct().count() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作",
                    "NegativeBillMatchListPlugin_1", "imc-sim-formplugin"));
            return;
        }
        // The callback id red and the plugin as listener tie the dialog's answer back to the
        // plugin.
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定对所选的%s张单据发起充红？", "NegativeBillMatchControl_1", "imc-sim-formplugin"),
                bills.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener("red", plugin));
    }

    /**
     * 确认后对这些单据执行充红操作，提示结果
     */
    public void redConfirmCallBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event, Object[] pks) {
        // Any answer other than Yes ends without changes.
        if (!MessageBoxResult.Yes.equals(event.getResult())) {
            return;
        }
        // Runs the entity's red operation on the given primary keys with no extra options.
        OperationResult result = OperationServiceHelper.executeOperate("red", plugin.getView().getEntityId(), pks, null);
        if (result.isSuccess()) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("发起充红成功", "NegativeBillMatchControl_2", "imc-sim-formplugin"));
        } else {
            plugin.getView().showTipNotification(OperationConstant.getErrorMsg(result));
        }
    }
}
