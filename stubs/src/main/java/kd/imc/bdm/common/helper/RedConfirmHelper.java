/*
 * Replacement for the other module (kd.imc.bdm): red confirmations (sim_red_confirm_bill, number
 * its number) and the red bills that name one in infocode.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

public class RedConfirmHelper {

    /** A red bill issued on a red confirmation: an all-electronic or electronic paper invoice. */
    public static boolean isRedConfirmBill(DynamicObject bill) {
        return "-1".equals(bill.getString("billproperties"))
                && (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper")));
    }

    /** Confirmations uploaded to the tax platform. */
    public static QFilter getNormalUsefulFilter() {
        return new QFilter("uploadstatus", "=", "1");
    }

    /** Confirmations not taken by a bill or an invoice. */
    public static QFilter getBillUsedFilter() {
        return new QFilter("occupystatus", "!=", "1");
    }

    /** The bill's confirmation must exist and be confirmed (confirm status 01 or 04). */
    public static void checkOriginalBillRedConfirmInfo(DynamicObject bill) {
        String number = bill.getString("infocode");
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的红字确认单编号不能为空", "RedConfirmHelper_0", "imc-bdm-common"),
                    bill.getString("billno")));
        }
        DynamicObject confirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "confirmstatus", new QFilter("number", "=", number).toArray());
        if (confirm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的红字确认单%2$s不存在", "RedConfirmHelper_1", "imc-bdm-common"),
                    bill.getString("billno"), number));
        }
        if (!"01".equals(confirm.getString("confirmstatus")) && !"04".equals(confirm.getString("confirmstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的红字确认单%2$s未确认", "RedConfirmHelper_2", "imc-bdm-common"),
                    bill.getString("billno"), number));
        }
    }

    /** The bill's confirmation may not be named by another bill or an issued invoice. */
    public static void checkRedConfirmBillNoUsed(DynamicObject bill) {
        String number = bill.getString("infocode");
        if (StringUtils.isBlank(number)) {
            return;
        }
        QFilter otherBill = new QFilter("infocode", "=", number).and("id", "!=", bill.getPkValue()).and("validstate", "=", "0");
        if (QueryServiceHelper.exists("sim_original_bill", otherBill.toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s已被其他开票申请单使用", "RedConfirmHelper_3", "imc-bdm-common"), number));
        }
        checkInvoiceExistConfirmBillNo(number);
    }

    /** None of the confirmations (numbers joined by commas) may have been issued on already. */
    public static void checkInvoiceExistConfirmBillNo(String numbers) {
        for (String number : numbers.split(",")) {
            if (!number.isEmpty() && QueryServiceHelper.exists("sim_vatinvoice", new QFilter("infocode", "=", number).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s已开具红字发票", "RedConfirmHelper_4", "imc-bdm-common"), number));
            }
        }
    }

    /** The confirmation's reason (01 to 04) as a bill's red reason (1 to 4). */
    public static String matchBillRedReason(Object redReason) {
        if (StringUtils.isBlank(redReason)) {
            return null;
        }
        return String.valueOf(Integer.parseInt(redReason.toString()));
    }

    /**
     * The tax number that may revoke the confirmation: its entering side (enteridentity 0 the seller,
     * 1 the buyer) until both sides confirmed (04), the other side after; with special type 02 the
     * sides are swapped. "" when the entering side is unknown.
     */
    public static String getRedConfirmRevokeTaxNo(DynamicObject redConfirm) {
        String identity = redConfirm.getString("enteridentity");
        if (!"0".equals(identity) && !"1".equals(identity)) {
            return "";
        }
        boolean seller = "0".equals(identity) != "04".equals(redConfirm.getString("confirmstatus"));
        if ("02".equals(redConfirm.getString("specialtype"))) {
            seller = !seller;
        }
        return redConfirm.getString(seller ? "salertaxno" : "buyertaxno");
    }

}
