/*
 * Replacement for the other module (kd.imc.bdm): rules on invoice types and issue types.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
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
}
