/*
 * Replacement for the other module (kd.imc.bdm): the all-electronic issuing rules and the tax
 * platform account of an enterprise (eleaccount of its bdm_enterprise_baseinfo record).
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

    public static String getEleAccount(String taxNo, boolean useDefault) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "eleaccount",
                new QFilter("number", "=", taxNo).toArray());
        return ep == null ? null : ep.getString("eleaccount");
    }

    /**
     * The seller is on the list of all-electronic paper issuers (its enterprise's field elepaper)
     * and the invoice type is a paper one (special or normal).
     */
    public static boolean elePaperSetValue(Object salerTaxNo, Object invoiceType) {
        String type = String.valueOf(invoiceType);
        return ("004".equals(type) || "007".equals(type)) && kd.bos.servicehelper.QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new kd.bos.orm.query.QFilter("number", "=", salerTaxNo).and("elepaper", "=", true).toArray());
    }

    /** The seller's first all-electronic account (eleaccount may list several, joined by commas). */
    public static String getAccount(String taxNo, boolean useDefault, boolean onlyIssue) {
        String accounts = getEleAccount(taxNo, useDefault);
        return accounts == null || accounts.isEmpty() ? accounts : accounts.split(",")[0];
    }

    /** The drawer (eledrawer) of the enterprise whose tax platform account is the one given; "" for none. */
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "eledrawer",
                new QFilter("number", "=", taxNo).and("eleaccount", "=", account).toArray());
        return ep == null ? "" : ep.getString("eledrawer");
    }

    /** "" when the account is one of the tax number's all-electronic accounts (bdm_allele_account), else why not. */
    public static String checkIssueAccount(String taxNo, String account) {
        boolean known = QueryServiceHelper.exists("bdm_allele_account", new QFilter("taxno", "=", taxNo).and("account", "=", account).toArray());
        return known ? "" : String.format(kd.bos.dataentity.resource.ResManager.loadKDString("数电账号%1$s不是%2$s的开票账号",
                "AllEleAuthHelper_0", "imc-bdm-common"), account, taxNo);
    }

    /** The enterprise (bdm_enterprise_baseinfo) of the tax number, or null. */
    public static DynamicObject getAccountByTaxNo(String taxNo) {
        return QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id,number,name,eleaccount", new QFilter("number", "=", taxNo).toArray());
    }

    /**
     * The enterprise's all-electronic accounts: its default account (the enterprise's eleaccount,
     * else with useDefault the first one) and each account by itself, for a drop-down.
     */
    public static org.apache.commons.lang3.tuple.Pair<String, java.util.Map<String, String>> getAccountList(DynamicObject enterprise, boolean useDefault) {
        java.util.Map<String, String> accounts = new java.util.LinkedHashMap<>();
        String defaultAccount = "";
        if (enterprise != null) {
            for (DynamicObject row : QueryServiceHelper.query("bdm_allele_account", "account", new QFilter("taxno", "=", enterprise.getString("number")).toArray())) {
                accounts.put(row.getString("account"), row.getString("account"));
            }
            defaultAccount = enterprise.getString("eleaccount");
            if (defaultAccount.isEmpty() && useDefault && !accounts.isEmpty()) {
                defaultAccount = accounts.keySet().iterator().next();
            }
        }
        return org.apache.commons.lang3.tuple.Pair.of(defaultAccount, accounts);
    }

    /** The default account of the enterprise's tax platform accounts (its eleaccount). */
    public static String getEpDefaultAccount(DynamicObject enterprise, boolean useDefault, boolean withDrawer) {
        return enterprise == null ? null : enterprise.getString("eleaccount");
    }
}
