/*
 * Replacement for the other module (kd.imc.bdm): rules for bills pushed from receivables (AR).
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BotpHelper {

    /** A bill whose system source is one of the receivables bills (AR_...). */
    public static boolean isFromAr(Object systemSource) {
        return systemSource != null && systemSource.toString().startsWith("AR_");
    }

    /**
     * Refuses the bill when it is closed (closestatus 1). The close statuses of the whole batch are
     * read from the store once and handed back, so that the next bill of the batch uses them.
     */
    public static HashMap<Object, String> checkCloseStatusClosed(DynamicObject[] bills, HashMap<Object, String> billStatusMap,
                                                                 DynamicObject bill) {
        if (billStatusMap == null) {
            billStatusMap = new HashMap<>();
            Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
            for (DynamicObject row : QueryServiceHelper.query("sim_original_bill", "id,closestatus", new QFilter("id", "in", ids).toArray())) {
                billStatusMap.put(row.getLong("id"), row.getString("closestatus"));
            }
        }
        String closeStatus = billStatusMap.getOrDefault(bill.getLong("id"), bill.getString("closestatus"));
        if ("1".equals(closeStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s已关闭，不能操作", "BotpHelper_0", "imc-bdm-common"),
                    bill.getString("billno")));
        }
        return billStatusMap;
    }

    /** A bill pushed without its detail lines (billcomplete "1"). */
    public static boolean isBillNotComplete(String billComplete) {
        return "1".equals(billComplete);
    }

    public static boolean isNotComplete(Object billComplete) {
        return billComplete != null && isBillNotComplete(billComplete.toString());
    }

    /** A bill made by a push from another bill (billsource "1"). */
    public static boolean isFromBotp(String billSource) {
        return "1".equals(billSource);
    }

    /** Whether lines must be matched to goods before save (setting sim_original_bill.force_goods_match, on unless "0"). */
    public static boolean isForceGoodsMatch() {
        return !"0".equals(kd.imc.bdm.common.util.ImcConfigUtil.getValue("sim_original_bill", "force_goods_match"));
    }

    /** A bill pushed from receivables: its totals are checked on submit only, as its lines may still change. */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        return isFromBotp(bill.getString("billsource")) && isFromAr(bill.getString("systemsource"));
    }

    public static boolean isFromXMY(String systemSource) {
        return systemSource != null && systemSource.startsWith("XMY");
    }

    /** A system source that pushes bills: receivables or XMY. */
    public static boolean isBotpSystemSource(String systemSource) {
        return isFromAr(systemSource) || isFromXMY(systemSource);
    }

    /** The estimated receivables bill (AR_BUSBILL). */
    public static boolean isFromArZANGU(String systemSource) {
        return "AR_BUSBILL".equals(systemSource);
    }

    /**
     * Fills what a push from receivables leaves out: a line's tax-inclusive amount (amount + tax)
     * and the head's totals (sums of the lines), where they are still zero.
     */
    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (!isFromAr(bill.getString("systemsource"))) {
                continue;
            }
            java.math.BigDecimal amount = java.math.BigDecimal.ZERO;
            java.math.BigDecimal tax = java.math.BigDecimal.ZERO;
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                if (item.getBigDecimal("taxamount").signum() == 0) {
                    item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
                }
                amount = amount.add(item.getBigDecimal("amount"));
                tax = tax.add(item.getBigDecimal("tax"));
            }
            if (bill.getBigDecimal("totalamount").signum() == 0) {
                bill.set("invoiceamount", amount);
                bill.set("totaltax", tax);
                bill.set("totalamount", amount.add(tax));
            }
        }
    }

    /** Closes the bills on the receivables path: closestatus "1", stored. */
    public static void closeBills(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("closestatus", "1");
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.update(bills);
    }

    /**
     * The invoicing requests from receivables behind the blue invoices of the red confirmations: the
     * bills related (sim_bill_inv_relation: sbillid the bill, tbillid the invoice) to the invoices of
     * their blue numbers whose system source is AR_.
     */
    private static DynamicObject[] arBillsOfBlueInvoice(DynamicObject redConfirm) {
        Object[] invoiceIds = QueryServiceHelper.query("sim_vatinvoice", "id",
                new QFilter("invoiceno", "=", redConfirm.getString("originalinvoiceno")).toArray()).stream().map(o -> o.get("id")).toArray();
        return arBillsOfInvoices(invoiceIds);
    }

    /** The invoicing requests from receivables (system source AR_) related to the invoices. */
    private static DynamicObject[] arBillsOfInvoices(Object[] invoiceIds) {
        Object[] billIds = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "in", invoiceIds).toArray()).stream().map(o -> o.get("sbillid")).toArray();
        return QueryServiceHelper.query("sim_original_bill", "id,billno,systemsource,arstatus",
                new QFilter("id", "in", billIds).toArray()).stream().filter(b -> isFromAr(b.getString("systemsource"))).toArray(DynamicObject[]::new);
    }

    /**
     * A red confirmation whose blue invoice came from receivables must reverse the whole invoice
     * (its amount without tax, in absolute value, equal to the blue invoice's).
     */
    public static void checkRedConfirmPartRed(DynamicObject[] redConfirms) {
        for (DynamicObject redConfirm : redConfirms) {
            if (arBillsOfBlueInvoice(redConfirm).length == 0) {
                continue;
            }
            DynamicObject blue = QueryServiceHelper.queryOne("sim_vatinvoice", "invoiceamount",
                    new QFilter("invoiceno", "=", redConfirm.getString("originalinvoiceno")).toArray());
            if (redConfirm.getBigDecimal("invoiceamount").abs().compareTo(blue.getBigDecimal("invoiceamount").abs()) != 0) {
                throw new kd.imc.bdm.common.message.exception.MsgException(String.format(ResManager.loadKDString(
                        "红字确认单%s的原蓝票来源于应收单，不支持部分红冲", "BotpHelper_2", "imc-bdm-common"), redConfirm.getString("number")));
            }
        }
    }

    /**
     * The invoicing requests from receivables whose receivable is confirmed (arstatus "1") behind the
     * red confirmations' blue invoices (for ISSUE_RED_CONFIRM; for another reason the objects are
     * the invoices themselves), to be written off: {billPks, billPksSize, reason}.
     */
    public static com.alibaba.fastjson.JSONObject cancelOrRedArInvoice(DynamicObject[] redConfirms, kd.imc.bdm.common.enums.CancelRedEum reason) {
        java.util.Set<Object> billPks = new java.util.LinkedHashSet<>();
        for (DynamicObject redConfirm : redConfirms) {
            DynamicObject[] arBills = reason == kd.imc.bdm.common.enums.CancelRedEum.ISSUE_RED_CONFIRM ? arBillsOfBlueInvoice(redConfirm)
                    : arBillsOfInvoices(new Object[]{redConfirm.getPkValue()});
            Arrays.stream(arBills).filter(b -> "1".equals(b.getString("arstatus"))).forEach(b -> billPks.add(b.get("id")));
        }
        com.alibaba.fastjson.JSONObject param = new com.alibaba.fastjson.JSONObject();
        param.put("billPks", billPks);
        param.put("billPksSize", billPks.size());
        param.put("reason", reason.name());
        return param;
    }

    /** The estimated receivables bill, for any value of the field. */
    public static boolean isFromArZANGU(Object systemSource) {
        return systemSource != null && isFromArZANGU(systemSource.toString());
    }

    /** A complete bill pushed down from receivables. */
    public static boolean isArBotpCompleteBill(Object systemSource, Object billComplete) {
        return isFromAr(systemSource) && !isNotComplete(billComplete);
    }

    /** A bill on the form that a push-down made (bill source "2" with a business system source). */
    public static boolean isBotpCreateBill(kd.bos.form.plugin.AbstractFormPlugin plugin) {
        Object systemSource = plugin.getModel().getValue("systemsource");
        return "2".equals(plugin.getModel().getValue("billsource")) && systemSource != null && isBotpSystemSource(systemSource.toString());
    }

    /** A bill from receivables opened for editing: its amounts stay as pushed. */
    public static boolean isArEdit(Object systemSource, kd.bos.bill.OperationStatus status) {
        return isFromAr(systemSource) && kd.bos.bill.OperationStatus.EDIT.equals(status);
    }


    /** Bills kept in an older form: nothing to bring up to date in this store. */
    public static void dealHistoryData() {
    }

    /** Writes off the receivables that the closed bills were pushed from (ar_finarbill, field writeoffstatus). */
    public static void manualWriteOffArBill(java.util.Set<Object> billPks) {
        DynamicObject[] arBills = kd.bos.servicehelper.BusinessDataServiceHelper.load("ar_finarbill", "writeoffstatus",
                new QFilter("sourcebillid", "in", billPks.toArray()).toArray());
        for (DynamicObject arBill : arBills) {
            arBill.set("writeoffstatus", "1");
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.update(arBills);
    }

    /** Writes off the receivables of the bills of the parameter (cancelOrRedArInvoice's): writeoffstatus "1". */
    public static void writeOffArBillAndAddMark(String param, String invoiceEntity) {
        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(param);
        DynamicObject[] bills = kd.bos.servicehelper.BusinessDataServiceHelper.load("sim_original_bill", "id,writeoffstatus",
                new QFilter("id", "in", json.getJSONArray("billPks")).toArray());
        for (DynamicObject bill : bills) {
            bill.set("writeoffstatus", "1");
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(bills);

    }

    /**
     * A red invoice issued on the form against part of a blue one (the page's originInvoice): its lines
     * may not take more than the blue invoice has left to reverse (remainredamount).
     */
    public static void checkSingleIssuePartRed(kd.bos.form.plugin.AbstractFormPlugin plugin, String itemArs) {
        String origin = plugin.getPageCache().get("originInvoice");
        if (origin == null || itemArs == null || itemArs.isEmpty()) {
            return;
        }
        DynamicObject blue = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(origin, "sim_vatinvoice");
        java.math.BigDecimal red = java.math.BigDecimal.ZERO;
        for (Object item : com.alibaba.fastjson.JSONArray.parseArray(itemArs)) {
            red = red.add(((com.alibaba.fastjson.JSONObject) item).getBigDecimal("amount").abs());
        }
        if (blue != null && red.compareTo(blue.getBigDecimal("remainredamount")) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("红冲金额%s超过蓝票可红冲金额%s", "BotpHelper_2", "imc-bdm-common"),
                    red.toPlainString(), blue.getBigDecimal("remainredamount").toPlainString()));
        }
    }

    /** A red invoice whose blue invoice came from receivables bills: the user is told about the write-off. */
    public static boolean isRedNeedShowArTip(DynamicObject invoice) {
        return "1".equals(invoice.getString("issuetype")) && !invoice.getString("originalinvoiceno").isEmpty()
                && arBillsOfBlueInvoice(invoice).length > 0;
    }

    public static String getRedFiTip() {
        return ResManager.loadKDString("红冲发票将冲销开票申请单所关联的财务应收单", "BotpHelper_3", "imc-bdm-common");
    }
}
