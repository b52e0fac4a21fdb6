/*
 * Replacement for the other module (kd.imc.bdm): reading values of data objects.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {

    /** The id of a referenced object, or the value itself as a number; 0 when there is none. */
    public static long getDynamicObjectLongValue(Object value) {
        return DynamicObject.toBigDecimal(value).longValue();
    }
}
