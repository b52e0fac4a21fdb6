/*
 * Replacement for the other module (kd.imc.bdm): currencies (bd_currency, number CNY for the yuan).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CurrencyHelper {

    /** True for a foreign currency: a currency, or its id, whose number is not CNY. */
    public static boolean isFrom(Object currency) {
        if (currency == null || "".equals(currency)) {
            return false;
        }
        DynamicObject object = currency instanceof DynamicObject ? (DynamicObject) currency
                : BusinessDataServiceHelper.loadSingle(currency, "bd_currency");
        return object != null && !"CNY".equals(object.getString("number"));
    }
}
