package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负数单据匹配：匹配单的推送状态
 */
public class NegativeBillMatchHelper {

    /**
     * 匹配单的下推状态（pushdownstatus）：匹配明细（subentryentity）都已推送时为 1，有未推送（pushstatus -1）的为 0
     */
    public static void changePushStatus(DynamicObject matchBill) {
        boolean unPushed = matchBill.getDynamicObjectCollection("sim_original_bill_item").stream()
                .flatMap(item -> item.getDynamicObjectCollection("subentryentity").stream())
                .anyMatch(sub -> "-1".equals(sub.getString("pushstatus")));
        matchBill.set("pushdownstatus", unPushed ? "0" : "1");
    }
}
