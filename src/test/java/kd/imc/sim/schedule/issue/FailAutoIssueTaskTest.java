/*
 * Tests the scheduled retry of failed invoice issues, each in two launcher runs. The first run
 * feeds order numbers to the imc.sim.sim_queue message queue on issue-queue.json, which leaves
 * failed invoices and their sim_fail_auto_issue records. The second run starts FailAutoIssueTask
 * on device-online.json, and its printed output is searched with IssueRecords.record. Between the
 * runs a test may edit the stored records or the configuration to set up one rule. An issuestatus
 * of "0" is read as issued and "1" as still failed.
 */
package kd.imc.sim.schedule.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.service.TaxPlatform;

import kd.imc.sim.IssueRecords;

import static kd.imc.sim.IssueRecords.record;

/**
 * The retry of failed invoices: an issue fails on an offline device, the device comes back, the task
 * resubmits what failed in the last 7 days.
 */
class FailAutoIssueTaskTest {

    /**
     * IssueRecords is reset before every test, so what one test queued or recorded is not seen by
     * the next.
     */
    @BeforeEach
    void reset() {
        IssueRecords.reset();
    }

    @Test
    void resubmitsTheInvoicesThatFailedForAReasonTheOrgAllows() throws Exception {
        Launcher.run("--data", "examples/issue-queue.json", "mq", "imc.sim.sim_queue", "[\"ORD-2\",\"ORD-3\",\"ORD-4\"]");

        Map<String, Object> printed = Launcher.run("--data", "examples/device-online.json", "task", "FailAutoIssueTask");

        // ORD-3 and ORD-4 failed on the first run, and the task's resubmission turns them into
        // issued invoices.
        assertEquals("0", record(printed, "sim_vatinvoice", "orderno", "ORD-3").get("issuestatus"));
        assertEquals("0", record(printed, "sim_vatinvoice", "orderno", "ORD-4").get("issuestatus"));
        // a wrong line is no reason to re-issue: no record, still failed
        assertEquals("1", record(printed, "sim_vatinvoice", "orderno", "ORD-2").get("issuestatus"));
    }

    @Test
    void leavesRecordsOlderThanSevenDays() throws Exception {
        Launcher.run("--data", "examples/issue-queue.json", "mq", "imc.sim.sim_queue", "[\"ORD-3\"]");
        // Only ORD-3 was queued, so the first record with no filter is its failure record.
        DynamicObject old = Store.find("sim_fail_auto_issue", null).get(0);
        // Eight days back is one day past the seven-day window, so the task must pass over this
        // record.
        old.set("createdate", DateUtils.addDay(new java.util.Date(), -8));
        Store.save(new DynamicObject[]{old});

        Map<String, Object> printed = Launcher.run("--data", "examples/device-online.json", "task", "FailAutoIssueTask");

        assertEquals("1", record(printed, "sim_vatinvoice", "orderno", "ORD-3").get("issuestatus"));
        // The platform holds a single submission, the one from the queue run, so the task sent
        // nothing for the aged record.
        assertEquals(1, TaxPlatform.sent().size());
    }

    @Test
    void aNewerFailureIsResubmittedBehindMoreOldRecordsThanTheQueryCount() throws Exception {
        Launcher.run("--data", "examples/issue-queue.json", "mq", "imc.sim.sim_queue", "[\"ORD-3\",\"ORD-4\"]");
        // ORD-3 has since been issued; its older record stays, and the task reads one record at a time
        DynamicObject issued = Store.find("sim_vatinvoice", new QFilter[]{new QFilter("orderno", "=", "ORD-3")}).get(0);
        issued.set("issuestatus", "0");
        DynamicObject old = Store.find("sim_fail_auto_issue", new QFilter[]{new QFilter("orderno", "=", "ORD-3")}).get(0);
        old.set("createdate", DateUtils.addDay(new java.util.Date(), -1));
        Store.save(new DynamicObject[]{issued, old});
        // With query_count set to 1 the task reads one record per query, so ORD-4 is reached only
        // if the stale ORD-3 record does not stop the reading.
        Json.load("{\"imc_config\": [{\"type\": \"async_issue_invoice\", \"key\": \"query_count\", \"value\": \"1\"}]}");

        Map<String, Object> printed = Launcher.run("--data", "examples/device-online.json", "task", "FailAutoIssueTask");

        assertEquals("0", record(printed, "sim_vatinvoice", "orderno", "ORD-4").get("issuestatus"));
    }
}
