package kd.imc.sim.formplugin.redconfirm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 红字确认单
 */
public class RedConfirmBillHelper {

    /**
     * 上传失败的红字确认单可删除：税局没有它的确认状态（未录入）
     */
    public static boolean isAllowDelFailRedComfrimBill(Object pk) {
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(pk, "sim_red_confirm_bill");
        return redConfirm == null || redConfirm.getString("confirmstatus").isEmpty();
    }
}
