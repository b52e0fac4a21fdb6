/*
 * Decides whether an invoice may be red-flushed or voided by looking for a written-off receivable
 * bill that refers to its number.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务应收单（ar_finarbill：invoiceno 已关联的发票号码、writeoffstatus 核销状态）与发票
 */
public class FiArFinArBillHelper {

    /**
     * 发票能否红冲或作废：已被核销（writeoffstatus 为 1）的应收单关联的发票不能，返回原因；能时返回空串
     */
    public static String isCanRedOrCancelNew(DynamicObject invoice, String operation) {
        // Only the invoice number is matched, not the code, and the operation argument does not
        // affect the result.
        QFilter filter = new QFilter("invoiceno", "=", invoice.getString("invoiceno")).and("writeoffstatus", "=", "1");
        if (QueryServiceHelper.exists("ar_finarbill", filter.toArray())) {
            return String.format(ResManager.loadKDString("发票%s关联的应收单已核销，不能红冲或作废", "FiArFinArBillHelper_0", "imc-sim-common"),
                    invoice.getString("invoiceno"));
        }
        return "";
    }
}
