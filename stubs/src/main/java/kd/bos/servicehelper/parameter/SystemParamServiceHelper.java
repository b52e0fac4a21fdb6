/*
 * Stand-in for the host platform (kd.bos): application parameters, from the store's records of
 * entity sys_app_param (appid, orgid, key, value); "true"/"false" read as flags.
 */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new LinkedHashMap<>();
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("orgid", "=", param.getOrgId());
        for (DynamicObject record : Store.find("sys_app_param", filter.toArray())) {
            String value = record.getString("value");
            values.put(record.getString("key"), "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
        }
        return values;
    }
}
