/*
 * Replacement for the other module (kd.imc.bdm): filters on a bill's related invoices
 * (sim_bill_add_invoice).
 */
package kd.imc.bdm.common.helper.bill;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;

public class BillHelper {

    /** The relations that were not cancelled. */
    public static QFilter notCancelFilter() {
        return new QFilter("iscancel", "!=", BillRelateInvoicesConstant.IsCancelEnum.YES);
    }
}
