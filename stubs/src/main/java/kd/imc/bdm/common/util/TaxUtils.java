/*
 * Replacement for the other module (kd.imc.bdm): rules of special invoice kinds, and the seller of
 * an organization: the enterprise (bdm_enterprise_baseinfo: name, number = tax number) that its
 * bdm_org record names in epinfo.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        DynamicObject ep = org == null ? null
                : BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")), "bdm_enterprise_baseinfo");
        if (ep == null) {
            throw new KDBizException(String.format("组织[%s]未关联企业", orgId));
        }
        return new SaleInfo(ep.getString("name"), ep.getString("number"));
    }

    /** The sellers of the organizations that have one, by organization id. */
    public static Map<Long, SaleInfo> getOrgPkSaleInfoMap(List<Long> orgIds) {
        Map<Long, SaleInfo> map = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            try {
                map.put(orgId, getSaleInfoByOrg(orgId));
            } catch (KDBizException e) {
                // no enterprise: no seller
            }
        }
        return map;
    }

    /** The organization (bdm_org) whose enterprise has the tax number; refused when there is none. */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id,epinfo",
                new kd.bos.orm.query.QFilter("epinfo.number", "=", taxNo).toArray());
        if (org == null) {
            throw new KDBizException(String.format("税号[%s]未关联组织", taxNo));
        }
        return org;
    }

    /** The seller enterprise is a tobacco enterprise (field istobacco). */
    public static boolean isTobaccoEnterprise(String taxNo) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", taxNo).and("istobacco", "=", true).toArray());
    }

    /** A tax classification code of tobacco products (10304...). */
    public static boolean isTobaccoGoods(String goodsCode) {
        return goodsCode != null && goodsCode.startsWith("10304");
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
        SaleInfo saleInfo = new SaleInfo(enterprise.getString("name"), enterprise.getString("number"));
        saleInfo.setSaleAddressAndTel((enterprise.getString("address") + " " + enterprise.getString("phone")).trim());
        saleInfo.setSaleBankAndAccount((enterprise.getString("bank") + " " + enterprise.getString("bankaccount")).trim());
        saleInfo.setDrawer(enterprise.getString("drawer"));
        saleInfo.setPayee(enterprise.getString("payee"));
        saleInfo.setReviewer(enterprise.getString("reviewer"));
        return saleInfo;
    }

    /** The organization (bdm_org) with its enterprise (epinfo: name, number) loaded. */
    public static DynamicObject getOrgDynamicObject(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        if (org != null && !(org.get("epinfo") instanceof DynamicObject)) {
            org.set("epinfo", BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")), "bdm_enterprise_baseinfo"));
        }
        return org;
    }

    /**
     * The default issuing point of the org (the current org for null): its enterprise's name and tax
     * number, and the address and bank of the tax number's default invoice setting (sim_invoice_setting:
     * taxno, isdefault "1", saleraddr, salerbank).
     */
    public static kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO getDefaultAddrAndPayee(Long orgId) {
        SaleInfo saleInfo = getSaleInfoByOrg(orgId == null ? kd.bos.context.RequestContext.get().getOrgId() : orgId);
        kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO dto = new kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO();
        dto.setSaleName(saleInfo.getSaleName());
        dto.setSaleTaxNo(saleInfo.getSaleTaxNo());
        DynamicObject setting = QueryServiceHelper.queryOne("sim_invoice_setting", "saleraddr,salerbank",
                new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).and("isdefault", "=", "1").toArray());
        dto.setInvoiceAddr(setting == null ? "" : setting.getString("saleraddr"));
        dto.setOpenUserBank(setting == null ? "" : setting.getString("salerbank"));
        return dto;
    }

    /** The seller's address and telephone (invoiceaddr) and bank and account (openuserbank), from its enterprise. */
    public static DynamicObject getSaleAddrBankByOrg(SaleInfo saleInfo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id",
                new QFilter("number", "=", saleInfo.getSaleTaxNo()).toArray());
        if (enterprise == null) {
            return null;
        }
        DynamicObject addrBank = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bdm_enterprise_baseinfo"));
        addrBank.set("invoiceaddr", (enterprise.getString("address") + " " + enterprise.getString("phone")).trim());
        addrBank.set("openuserbank", (enterprise.getString("bank") + " " + enterprise.getString("bankaccount")).trim());
        return addrBank;
    }
}
