/*
 * Replacement for the other module (kd.imc.bdm): tax classification codes (bdm_taxclasscode:
 * number, the 19-digit code; simplename).
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxClassCodeCheckHelper {

    /** The code's record, or null for a code that is not 19 digits or not known. */
    public static DynamicObject geTaxCode(String code) {
        if (code == null || !code.matches("\\d{19}")) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bdm_taxclasscode", new QFilter("number", "=", code).toArray());
    }

    /** Every tax classification code (bdm_taxclasscode) by its number. */
    public static java.util.Map<String, DynamicObject> getTaxClassCodeObjMap() {
        java.util.Map<String, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject code : BusinessDataServiceHelper.load("bdm_taxclasscode", "id,number,name,simplename,taxrate", null)) {
            map.put(code.getString("number"), code);
        }
        return map;
    }
}
