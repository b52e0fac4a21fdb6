/*
 * Replacement for the other module (kd.imc.bdm): rules for bills pushed from receivables (AR).
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BotpHelper {

    /** A bill whose system source is one of the receivables bills (AR_...). */
    public static boolean isFromAr(Object systemSource) {
        return systemSource != null && systemSource.toString().startsWith("AR_");
    }

    /**
     * Refuses the bill when it is closed (closestatus 1). The close statuses of the whole batch are
     * read from the store once and handed back, so that the next bill of the batch uses them.
     */
    public static HashMap<Object, String> checkCloseStatusClosed(DynamicObject[] bills, HashMap<Object, String> billStatusMap,
                                                                 DynamicObject bill) {
        if (billStatusMap == null) {
            billStatusMap = new HashMap<>();
            Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
            for (DynamicObject row : QueryServiceHelper.query("sim_original_bill", "id,closestatus", new QFilter("id", "in", ids).toArray())) {
                billStatusMap.put(row.getLong("id"), row.getString("closestatus"));
            }
        }
        String closeStatus = billStatusMap.getOrDefault(bill.getLong("id"), bill.getString("closestatus"));
        if ("1".equals(closeStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s已关闭，不能操作", "BotpHelper_0", "imc-bdm-common"),
                    bill.getString("billno")));
        }
        return billStatusMap;
    }

    /** Marks each bill as one that came from receivables or not (field isfromar), for the push back to AR. */
    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("isfromar", isFromAr(bill.get("systemsource")));
        }
    }
}
