/*
 * Replacement for the other module (kd.imc.bdm): the invoices issued from bills, through the
 * relations of sim_bill_inv_relation (sbillid the bill, tbillid the invoice, isdelete "Y" when undone).
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RelationHelper {

    public static DynamicObject[] loadInvoiceByBills(DynamicObject[] bills) {
        Object[] billIds = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        Object[] invoiceIds = QueryServiceHelper.query("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).and("isdelete", "!=", "Y").toArray()).stream().map(r -> r.get("tbillid")).toArray();
        return BusinessDataServiceHelper.load("sim_vatinvoice", "id,invoiceno,invoicestatus,remainredamount",
                new QFilter("id", "in", invoiceIds).toArray());
    }

    /** The system source of the red information that the buyer downloaded for the red invoice ("" when none). */
    public static String getSystemSourceFromBuyerDownloadRedInfo(DynamicObject invoice) {
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "systemsource",
                new kd.bos.orm.query.QFilter("infocode", "=", invoice.getString("infocode")).toArray());
        return redInfo == null ? "" : redInfo.getString("systemsource");
    }
}
