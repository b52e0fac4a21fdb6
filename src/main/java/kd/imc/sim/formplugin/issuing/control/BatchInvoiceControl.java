/*
 * Marks invoices for background issuing of vehicle invoices and checks whether an invoice's issue
 * is still pending at the channel. The batch method fills in each invoice's device or account and
 * its status, stores the invoices, and then sends their serial numbers to a queue. The check looks
 * up an invoice's serial number in the async record table.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 批量开票
 */
public class BatchInvoiceControl {

    /**
     * 发票是否已交由通道异步开具、结果未回（sim_async_issue_invoice 中有其流水号）
     */
    public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
        // Returns true when any record in sim_async_issue_invoice has the invoice's orderno; no
        // other field is compared.
        return QueryServiceHelper.exists("sim_async_issue_invoice",
                new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
    }

    /** 机动车发票开票消息的队列 */
    public static final String VEHICLE_ISSUE_QUEUE = "imc.sim.sim_vehicle_queue";

    /**
     * 批量开具机动车发票：每张发票记下开票设备或数电账号，置为开票中（没有流水号时以单据编号为流水号），
     * 再把流水号发到机动车开票队列，由后台逐张开具
     */
    public static void doBatchVehicleInvoice(String devNo, String account, DynamicObject[] invoices) {
        ArrayList<String> orderNos = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            invoice.set("jqbh", devNo);
            invoice.set("account", account);
            invoice.set("issuestatus", IssueStatusEnum.underway.getCode());
            if (invoice.getString("orderno").isEmpty()) {
                invoice.set("orderno", invoice.getString("billno"));
            }
            orderNos.add(invoice.getString("orderno"));
        }
        // Saving comes before publishing, so the queue only carries serial numbers that are
        // already stored with the underway status.
        SaveServiceHelper.save(invoices);
        MqPublishUtils.publish("imc", VEHICLE_ISSUE_QUEUE, orderNos);
    }
}
