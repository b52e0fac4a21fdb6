/*
 * Replacement for the other module (kd.imc.bdm): rules of special invoice kinds; sellers: an org
 * (bdm_org) names its enterprise in epinfo (bdm_enterprise_baseinfo: number = tax number, name,
 * address, phone, bank, account, istobacco).
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

public class TaxUtils {

    /** The purchase invoice of farm products (special type 02), where the buyer issues it. */
    public static boolean isPurchaseInvoice(String specialType) {
        return "02".equals(specialType);
    }

    public static SaleInfo getSaleInfoByOrg(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        Object ep = org == null ? null : org.get("epinfo");
        Object pk = ep instanceof DynamicObject ? ((DynamicObject) ep).getPkValue() : ep;
        DynamicObject enterprise = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, "bdm_enterprise_baseinfo");
        if (enterprise == null && ep instanceof DynamicObject) {
            enterprise = (DynamicObject) ep;
        }
        if (enterprise == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未维护销方企业信息", "TaxUtils_0", "imc-bdm-common"));
        }
        return new SaleInfo(enterprise);
    }

    /** The seller enterprise is a tobacco enterprise (field istobacco). */
    public static boolean isTobaccoEnterprise(String taxNo) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", taxNo).and("istobacco", "=", true).toArray());
    }

    /** A tax classification code of tobacco products (10304...). */
    public static boolean isTobaccoGoods(String goodsCode) {
        return goodsCode != null && goodsCode.startsWith("10304");
    }
}
