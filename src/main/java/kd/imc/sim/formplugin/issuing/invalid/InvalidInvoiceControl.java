package kd.imc.sim.formplugin.issuing.invalid;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 作废发票结果提示
 */
public class InvalidInvoiceControl {

    /**
     * 作废界面返回的结果：success 为真时提示成功，否则提示 message 中的失败原因
     */
    @SuppressWarnings("unchecked")
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (Boolean.TRUE.equals(result.get("success"))) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("作废成功", "InvalidInvoiceControl_0", "imc-sim-formplugin"));
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("作废失败：%s", "InvalidInvoiceControl_1",
                    "imc-sim-formplugin"), result.get("message")));
        }
    }
}
