package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量开票
 */
public class BatchInvoiceControl {

    /**
     * 发票是否已交由通道异步开具、结果未回（sim_async_issue_invoice 中有其流水号）
     */
    public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
        return QueryServiceHelper.exists("sim_async_issue_invoice",
                new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
    }
}
