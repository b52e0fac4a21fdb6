/*
 * Stand-in for the host platform (kd.bos): base data assignment. The organizations that a record
 * of ENTITY is assigned to are the rows (fdataid, fuseorgid) of the store's table t_ENTITY_u.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityName, Long orgId, String appId) {
        Map<Long, List<Long>> data = new LinkedHashMap<>();
        for (DynamicObject row : Store.find("t_" + entityName + "_u", new QFilter("fdataid", "in", dataIds).toArray())) {
            data.computeIfAbsent(row.getLong("fdataid"), k -> new ArrayList<>()).add(row.getLong("fuseorgid"));
        }
        if (data.isEmpty()) {
            return new AssignQueryResponse("传入的数据中，组织无可用的分配型数据。", null);
        }
        return new AssignQueryResponse(null, data);
    }

    /** The base data that the organization may use: created by it (createorg) or assigned to it (useorg). */
    public static kd.bos.orm.query.QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new kd.bos.orm.query.QFilter("createorg", "=", orgId).or("useorg", "=", orgId);
    }
}
