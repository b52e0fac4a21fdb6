/*
 * Replacement for the other module (kd.imc.bdm): the tax classification codes (bdm_taxclasscode:
 * number the code, simplename, taxrate).
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxClassCodeCheckHelper {

    /** The tax classification of the code, or null. */
    public static DynamicObject geTaxCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_taxclasscode", "id,number,name,simplename,taxrate",
                new QFilter("number", "=", code).toArray());
    }
}
