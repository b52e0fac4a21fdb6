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
     * 发票开具后回写关联的开票申请单（sim_bill_inv_relation：sbillid 单据，tbillid 发票）：累加已开金额与已开价税合计，
     * 开足价税合计的单据综合状态置为已完成(09)；发票回写状态置为已回写(1)。
     */
    public static void writeBackIssuedInvoice(DynamicObject invoice) {
        Object[] billIds = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).and("isdelete", "!=", "Y").toArray())
                .stream().map(r -> r.get("sbillid")).toArray();
        if (billIds.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id,totalamount,invoicedamount,invoicedtotalamount,comprehensivestatus,items",
                new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            BigDecimal issuedTotal = bill.getBigDecimal("invoicedtotalamount").add(invoice.getBigDecimal("totalamount"));
            bill.set("invoicedamount", bill.getBigDecimal("invoicedamount").add(invoice.getBigDecimal("invoiceamount")));
            bill.set("invoicedtotalamount", issuedTotal);
            if (issuedTotal.abs().compareTo(billTotal(bill).abs()) >= 0) {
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
        for (DynamicObject item : bill.getDynamicObjectCollection("items")) {
            total = total.add(item.getBigDecimal("amount")).add(item.getBigDecimal("tax"));
        }
        return total;
    }
}
