package kd.imc.sim.formplugin.redconfirm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 红字确认单
 */
public class RedConfirmBillHelper {

    /** 记录红字确认单的失败原因（至多200个GBK字节） */
    public static void setFailReason(DynamicObject redConfirm, String failReason) {
        redConfirm.set("failreason", GBKUtils.cutGBKString(failReason, 200));
    }
}
