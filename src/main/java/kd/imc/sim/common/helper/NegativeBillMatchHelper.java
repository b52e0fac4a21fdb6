package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负数匹配单的下推（发起红字）状态
 */
public class NegativeBillMatchHelper {

    /**
     * 由明细算出匹配单的下推状态pushdownstatus：0未下推，1部分下推，2全部下推。
     * 匹配对象为红字确认单（matchtarget 1、2）时看确认单明细是否已开票（confirmissuestatus 0），
     * 否则看蓝票明细是否已下推（pushstatus 1）
     */
    public static void changePushStatus(DynamicObject matchBill) {
        String target = matchBill.getString("matchtarget");
        boolean redConfirm = "1".equals(target) || "2".equals(target);
        int pushed = 0;
        int total = 0;
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            for (DynamicObject sub : item.getDynamicObjectCollection(redConfirm ? "confirmsubentryentity" : "subentryentity")) {
                total++;
                if (redConfirm ? "0".equals(sub.getString("confirmissuestatus")) : "1".equals(sub.getString("pushstatus"))) {
                    pushed++;
                }
            }
        }
        matchBill.set("pushdownstatus", pushed == 0 ? "0" : pushed == total ? "2" : "1");
    }
}
