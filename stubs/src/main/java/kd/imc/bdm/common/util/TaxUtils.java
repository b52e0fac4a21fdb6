/*
 * Replacement for the other module (kd.imc.bdm): rules of special invoice kinds.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

public class TaxUtils {

    /** The purchase invoice of farm products (special type 02), where the buyer issues it. */
    public static boolean isPurchaseInvoice(String specialType) {
        return "02".equals(specialType);
    }

    /** The issuing enterprise (bdm_enterprise_baseinfo) of the org: the one whose org it is, else the org's epinfo. */
    public static DynamicObject getEpInfoByOrg(long orgId) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise == null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            enterprise = org == null ? null : BusinessDataServiceHelper.loadSingle(org.get("epinfo"), "bdm_enterprise_baseinfo");
        }
        return enterprise;
    }

    /** The seller of the org's enterprise; null when the org has none. */
    public static SaleInfo getSaleInfoByOrg(long orgId) {
        DynamicObject enterprise = getEpInfoByOrg(orgId);
        if (enterprise == null) {
            return null;
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleName(enterprise.getString("name"));
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        saleInfo.setSaleAddressAndTel((enterprise.getString("address") + " " + enterprise.getString("phone")).trim());
        saleInfo.setSaleBankAndAccount((enterprise.getString("bank") + " " + enterprise.getString("bankaccount")).trim());
        saleInfo.setDrawer(enterprise.getString("drawer"));
        saleInfo.setPayee(enterprise.getString("payee"));
        saleInfo.setReviewer(enterprise.getString("reviewer"));
        return saleInfo;
    }
}
