/*
 * Replacement for the other module (kd.imc.bdm): the all-electronic issuing rules.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AllEleAuthHelper {

    /** A bill issued as an all-electronic paper invoice (field iselepaper "1" or true). */
    public static boolean isElePaper(Object isElePaper) {
        return isElePaper != null && ("1".equals(isElePaper.toString()) || "true".equalsIgnoreCase(isElePaper.toString()));
    }

    /** The drawer of the tax number's all-electronic account (bdm_allele_account: taxno, account, drawer); "" for none. */
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject row = QueryServiceHelper.queryOne("bdm_allele_account", "drawer",
                new QFilter("taxno", "=", taxNo).and("account", "=", account).toArray());
        return row == null ? "" : row.getString("drawer");
    }

    /** Whether the seller issues this all-electronic type on paper (its enterprise's elepaper "1"). */
    public static boolean elePaperSetValue(Object sellerTaxNo, Object invoiceType) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "elepaper",
                new QFilter("number", "=", sellerTaxNo).toArray());
        return enterprise != null && "1".equals(enterprise.getString("elepaper"))
                && kd.imc.bdm.common.util.InvoiceUtils.isAllEInvoice(invoiceType);
    }
}
