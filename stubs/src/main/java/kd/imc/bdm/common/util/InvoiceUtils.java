/*
 * Replacement for the other module (kd.imc.bdm): rules on invoice types and issue types, and the
 * organizations allowed to invoice. An organization is authorized when the enterprise of its bdm_org
 * record has authstatus "1".
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;

public class InvoiceUtils {

    /** Paper or electronic special invoice of a tax device (not the all-electronic one). */
    public static boolean isSpecialInvoice(String invoiceType) {
        return is(invoiceType, InvoiceType.PAPER_SPECIAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE);
    }

    /** Paper, electronic or roll normal invoice of a tax device. */
    public static boolean isNormalInvoice(String invoiceType) {
        return is(invoiceType, InvoiceType.PAPER_NOMAL_INVOICE, InvoiceType.ELECTRICAL_NORMAL_INVOICE, InvoiceType.PAPER_VOLUME_INVOICE);
    }

    public static boolean isAllEInvoice(String invoiceType) {
        return invoiceType != null && invoiceType.endsWith("xdp");
    }

    /** An electronic invoice, delivered to the buyer by phone or mail. */
    public static boolean isEtcInvoice(String invoiceType) {
        return isAllEInvoice(invoiceType) || is(invoiceType, InvoiceType.ELECTRICAL_NORMAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE);
    }

    /** A red special invoice of a tax device, which is issued on a red information table. */
    public static boolean isRedInfoInvoice(String issueType, String invoiceType) {
        return IssueType.RED_INVOICE.getTypeCode().equals(issueType) && isSpecialInvoice(invoiceType);
    }

    /** A red all-electronic invoice, which is issued on a red confirmation. */
    public static boolean isRedConfirmInvoice(String issueType, String invoiceType) {
        return IssueType.RED_INVOICE.getTypeCode().equals(issueType) && isAllEInvoice(invoiceType);
    }

    /** Whether discount rows are checked against the row they discount (setting sim.normal_row_check, on unless "0"). */
    public static boolean normalRowCheck() {
        return !"0".equals(ImcConfigUtil.getValue("sim", "normal_row_check"));
    }

    /** The country of a holder of the card type: a resident identity card (201) belongs to the country numbered CN. */
    public static DynamicObject getNation(String cardType, String cardNo) {
        if (!"201".equals(cardType)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bd_country", "id,number", new QFilter("number", "=", "CN").toArray());
    }

    private static boolean is(String invoiceType, InvoiceType... types) {
        return Arrays.stream(types).anyMatch(t -> t.getTypeCode().equals(invoiceType));
    }

    /** The normal invoice types of a tax device. */
    public static java.util.List<String> getNormalInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
    }

    /** The special invoice types of a tax device. */
    public static java.util.List<String> getSpecialInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());
    }

    public static Set<Long> getAllAuthedOrgs() {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bdm_org", "id,epinfo", null)) {
            DynamicObject ep = BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")), "bdm_enterprise_baseinfo");
            if (ep != null && "1".equals(ep.getString("authstatus"))) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }

    /** The organizations that a record is assigned to: rows (fdataid, fuseorgid) of the table. */
    public static HashSet<Long> queryUseOrgIds(String table, Object dataId) {
        HashSet<Long> orgs = new HashSet<>();
        for (DynamicObject row : Store.find(table, new QFilter("fdataid", "=", dataId).toArray())) {
            orgs.add(row.getLong("fuseorgid"));
        }
        return orgs;
    }

    public static boolean isAllEInvoice(Object invoiceType) {
        return invoiceType != null && isAllEInvoice(invoiceType.toString());
    }

    /** A normal (common) invoice: of a tax device or all-electronic. */
    public static boolean isCommonInvoice(String invoiceType) {
        return isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType);
    }

    /** The org's issue setting lets a too long remark be cut (field iscutremark). */
    public static boolean isCutRemark(long orgId) {
        return kd.imc.bdm.common.helper.IssueInvSettingHelper.getIssueInvSetting(orgId).getBoolean("iscutremark");
    }

    /** The first characters of the remark. */
    public static String cutRemarkChar(String remark, int length) {
        return remark == null || remark.length() <= length ? remark : remark.substring(0, length);
    }

    /** Drops the invoice's lines that have neither a goods name nor an amount. */
    public static void filterOneInvoiceIllegalItems(DynamicObject invoice) {
        invoice.getDynamicObjectCollection("items").removeIf(item -> item.getString("goodsname").trim().isEmpty()
                && item.getBigDecimal("amount").signum() == 0);
    }

    /** The codes of the tax-control normal invoice types. */

    /** The codes of the tax-control special invoice types. */

    /** The invoice of the code (when given) and number. */
    public static QFilter getInvoiceFilter(Object invoiceCode, Object invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (invoiceCode != null && !invoiceCode.toString().isEmpty()) {
            filter.and(new QFilter("invoicecode", "=", invoiceCode));
        }
        return filter;
    }

    /** A paper invoice of a tax device (special, normal, roll, vehicle, used car). */
    public static boolean isPaperInvoice(String invoiceType) {
        return is(invoiceType, InvoiceType.PAPER_SPECIAL_INVOICE, InvoiceType.PAPER_NOMAL_INVOICE, InvoiceType.PAPER_VOLUME_INVOICE,
                InvoiceType.PAPER_VEHICLE_INVOICE, InvoiceType.PAPER_USED_CAR_INVOICE);
    }

    /** A normal invoice of a tax device, not issued as all-electronic paper. */
    public static boolean isTaxControlNormalInvoice(Object invoiceType, Object isElePaper) {
        return invoiceType != null && isNormalInvoice(invoiceType.toString())
                && !kd.imc.bdm.common.helper.AllEleAuthHelper.isElePaper(isElePaper);
    }

    public static boolean isRed(String issueType) {
        return IssueType.RED_INVOICE.getTypeCode().equals(issueType);
    }

    /** The electronic types (delivered, not printed). */
    public static java.util.List<String> getEtcInvoiceType() {
        return Arrays.asList(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ALL_E_SPECIAL.getTypeCode());
    }

    /** The paper types (printed by a tax device). */
    public static java.util.List<String> getPaperInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode(),
                InvoiceType.PAPER_USED_CAR_INVOICE.getTypeCode());
    }

    /**
     * Marks each invoice as a list invoice (inventorymark "1") when it has more lines than a tax device
     * prints (8), else "0"; the map is the cache of marks already known by order number.
     */
    public static void dealInvoicesListMark(java.util.Map<String, String> marks, java.util.List<DynamicObject> invoices) {
        for (DynamicObject invoice : invoices) {
            String mark = marks.computeIfAbsent(invoice.getString("orderno"),
                    k -> invoice.getDynamicObjectCollection("items").size() > 8 ? "1" : "0");
            invoice.set("inventorymark", mark);
        }
    }

    /** An all-electronic paper vehicle sales invoice (type 87). */
    public static boolean isAllEPaperVehicleInvoice(String invoiceType) {
        return "87".equals(invoiceType);
    }

    /** An all-electronic paper used car invoice (type 88). */
    public static boolean isAllEPapperUsedCarInvoice(String invoiceType) {
        return "88".equals(invoiceType);
    }

    /** The codes of the all-electronic invoice types. */
    public static String[] getAllEInvoiceType() {
        return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ALL_E_NORMAL.getTypeCode()};
    }

    /** A vehicle sales invoice: of a tax device (005) or all-electronic. */
    public static boolean isVehicleInvoice(String invoiceType) {
        return is(invoiceType, InvoiceType.PAPER_VEHICLE_INVOICE) || isAllEVehicleInv(invoiceType);
    }

    public static boolean isAllEVehicleInv(String invoiceType) {
        return is(invoiceType, InvoiceType.ALL_E_VEHICLE_NORMAL, InvoiceType.ALL_E_VEHICLE_NORMAL_ELE);
    }

    /** A used car sales invoice: of a tax device (006) or all-electronic. */
    public static boolean isUsedCarInvoice(String invoiceType) {
        return is(invoiceType, InvoiceType.PAPER_USED_CAR_INVOICE, InvoiceType.ALL_E_PAPER_USED_CAR, InvoiceType.ALL_E_PAPER_USED_CAR_ELE);
    }

    public static boolean isUsedCarInvoice(Object invoiceType) {
        return invoiceType != null && isUsedCarInvoice(invoiceType.toString());
    }

    /** An all-electronic vehicle or used car invoice (kept as sim_vatinvoice_vehicles). */
    public static boolean isAllEVehicleOrAllEUsedCar(String invoiceType) {
        return isAllEVehicleInv(invoiceType) || isAllEPapperUsedCarInvoice(invoiceType)
                || is(invoiceType, InvoiceType.ALL_E_PAPER_USED_CAR, InvoiceType.ALL_E_PAPER_USED_CAR_ELE);
    }
}
