package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 已开发票回写开票申请单
 */
public class IssuedInvoiceWriteBackHelper {

    /**
     * 发票开具后回写关联的开票申请单（sim_bill_inv_relation：sbillid 单据，tbillid 发票）：记下发票代码、号码与开票时间，
     * 累加已开金额、税额与价税合计，剩余可开金额为单据金额减已开；开足价税合计的单据开票结束（validstate 2）、
     * 综合状态为已完成(09)。发票回写状态置为已回写(1)。
     */
    public static void writeBackIssuedInvoice(DynamicObject invoice) {
        Object[] billIds = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).and("isdelete", "!=", "Y").toArray())
                .stream().map(r -> r.get("sbillid")).toArray();
        if (billIds.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("invoicecode", invoice.getString("invoicecode"));
            bill.set("invoiceno", invoice.getString("invoiceno"));
            bill.set("issuetime", invoice.getDate("issuetime"));
            bill.set("invoicedamount", bill.getBigDecimal("invoicedamount").add(invoice.getBigDecimal("invoiceamount")));
            bill.set("invoicedtax", bill.getBigDecimal("invoicedtax").add(invoice.getBigDecimal("totaltax")));
            BigDecimal issuedTotal = bill.getBigDecimal("invoicedtotalamount").add(invoice.getBigDecimal("totalamount"));
            bill.set("invoicedtotalamount", issuedTotal);
            BigDecimal total = billTotal(bill);
            bill.set("surplusamount", total.subtract(issuedTotal));
            if (issuedTotal.abs().compareTo(total.abs()) >= 0) {
                bill.set("validstate", "2");
                bill.set("comprehensivestatus", "09");
            }
        }
        ImcSaveServiceHelper.save(bills);
        invoice.set("issuewritebackstatus", "1");
        ImcSaveServiceHelper.update(invoice);
    }

    /** 单据价税合计：单据头的价税合计，未填时为明细金额与税额之和 */
    private static BigDecimal billTotal(DynamicObject bill) {
        BigDecimal total = bill.getBigDecimal("totalamount");
        if (total.signum() != 0) {
            return total;
        }
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            total = total.add(item.getBigDecimal("amount")).add(item.getBigDecimal("tax"));
        }
        return total;
    }
}
