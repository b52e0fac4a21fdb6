package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开票服务
 */
public class IssueInvoiceService {

    /**
     * 设置开票税务组织（taxorg）：销方税号所属企业（bdm_enterprise_baseinfo）的组织，未维护时为单据组织
     */
    public static void updateTaxOrg(DynamicObject bill) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "org",
                new QFilter("number", "=", bill.getString("salertaxno")).toArray());
        bill.set("taxorg", enterprise == null ? bill.get("orgid") : enterprise.get("org"));
    }
}
