/*
 * Resubmits invoices whose automatic issuing failed. Each scheduled run holds a distributed lock
 * named after the class and pages through failure records created in the last seven days. For each
 * page it looks up, by order number, the invoices still in failed status. It groups them by
 * organisation and invoice type and pushes each group to the issuing message queue in one
 * submission. An error while handling one page is logged and the loop goes on to the next page, so
 * one bad batch does not stop the run.
 */
package kd.imc.sim.schedule.issue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

public class FailAutoIssueTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(LyServerInvoiceHelper.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("IssueFailAutoIssueTaskStart");
        // The lock is released when this try block exits, including through the early returns
        // below.
        try (DLock lock = DLock.create(FailAutoIssueTask.class.getName())) {
            // Waits up to 1000 ms; if another node already holds the lock, this run ends without
            // doing any work.
            if (!lock.tryLock(1000L)) {
                return;
            }
            //查询近7天内仍在失败表中的单据
            Date startDate = DateUtils.addDay(new Date(), -7);
            // Records are read in pages of SyncTGInvoiceTask.getQueryCount() ordered by id, so a
            // large backlog is covered page by page within one run.
            Object lastId = null;
            DynamicObject[] autoInvoice;
            do {
                // The filter is rebuilt on each pass so the seven-day bound always applies while
                // the id bound moves forward past the last page.
                QFilter qFilter = new QFilter("createdate", ">=", startDate);
                if (lastId != null) {
                    qFilter = qFilter.and("id", ">", lastId);
                }
                autoInvoice = BusinessDataServiceHelper.load("sim_fail_auto_issue",
                        "orderno",
                        qFilter.toArray(), String.format("%s asc", "id"),
                        SyncTGInvoiceTask.getQueryCount());
                // An empty page means the backlog is done; returning here still closes the lock
                // through try-with-resources.
                if (autoInvoice.length == 0) {
                    return;
                }
                // The last id is taken before the invoice lookup, so an error in the try block
                // below still lets the next page start after this one.
                lastId = autoInvoice[autoInvoice.length - 1].getPkValue();
                try {
                    LOGGER.info(String.format("IssueFailAutoIssueTask issue size: %d", autoInvoice.length));
                    qFilter = OrgHelper.getIdFilter(Arrays.stream(autoInvoice)
                            .map((auto) -> auto.getString("orderno"))
                            .collect(Collectors.toList()), "orderno")
                            .and("issuestatus", "=", IssueStatusEnum.failed.getCode());
                    DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                            IssueInvoiceMqHelper.submitMqField, qFilter.toArray());
                    if (invoices == null || invoices.length == 0) {
                        // In a do-while, continue jumps to the loop condition, so a full page with
                        // no failed invoices still leads on to the next page.
                        continue;
                    }
                    // The key joins the org id and the invoice type; for example, org 100 with
                    // type "x" gives "100!!!!x". Each MQ submission therefore carries one org and
                    // one type.
                    Map<String, List<DynamicObject>> invoiceTypeGroup = Arrays.stream(invoices)
                            .collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("orgid"))
                                    + "!!!!" + k.getString("invoicetype")));
                    invoiceTypeGroup.forEach((k, list) -> IssueInvoiceMqHelper.submitInvoice2MQ(list.toArray(new DynamicObject[0])));
                } catch (Exception ex) {
                    LOGGER.error("IssueFailAutoIssueTask error ", ex);
                }
            } while (autoInvoice.length >= SyncTGInvoiceTask.getQueryCount());
        }
    }
}
