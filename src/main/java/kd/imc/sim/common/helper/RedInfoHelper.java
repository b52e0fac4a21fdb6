package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 红字信息
 */
public class RedInfoHelper {

    /**
     * 税号所属的税务组织（企业为该税号的组织）的 id，没有时为 0
     */
    public static long getTaxOrgId(String taxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id", new QFilter("number", "=", taxNo).toArray());
        if (enterprise == null) {
            return 0L;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("epinfo", "=", enterprise.get("id")).toArray());
        return org == null ? 0L : org.getLong("id");
    }
}
