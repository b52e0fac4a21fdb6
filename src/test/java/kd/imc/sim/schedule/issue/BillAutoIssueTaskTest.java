/*
 * Tests the automatic issue task for negative bills. Before each test the auto-issue data is
 * loaded with every TODAY placeholder replaced by the current date, so that settings and bills
 * count as due on the day the test runs. Tests may edit setting 61 in the store before starting
 * the task without --data, and then compare the red invoices (issuetype "1") in the printed store.
 * One run covers matching, red confirmation, upload and issue.
 */
package kd.imc.sim.schedule.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.sim.IssueRecords;

import static kd.imc.sim.IssueRecords.record;

/**
 * Automatic issue of negative bills (examples/auto-issue.json, its dates made today's): match, red
 * confirmations, their upload, waiting invoices and issue.
 */
class BillAutoIssueTaskTest {

    @BeforeEach
    void load() throws Exception {
        IssueRecords.reset();
        // The text replacement happens before Json.load, so every date field already holds today
        // when the records are stored.
        Json.load(new String(Files.readAllBytes(Paths.get("examples/auto-issue.json")), StandardCharsets.UTF_8)
                .replace("TODAY", LocalDate.now().toString()));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> redInvoices(Map<String, Object> printed) {
        // Keeps only the invoices with issuetype "1"; blue invoices in the data are left out.
        return ((List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_vatinvoice")).stream()
                .filter(r -> "1".equals(r.get("issuetype"))).collect(Collectors.toList());
    }

    @Test
    void issuesRedInvoicesForTheNegativeBillsThatPassTheChecks() throws Exception {
        // No --data is passed, so the task reads what the setup loaded.
        Map<String, Object> printed = Launcher.run("task", "BillAutoIssueTask");

        // NEG-001 names its blue invoice, NEG-002 is matched by the rule; NEG-003's line tax is wrong
        List<Map<String, Object>> red = redInvoices(printed);
        assertEquals(2, red.size());
        assertEquals("0", red.get(0).get("issuestatus"));
        // The first red invoice is fully issued ("0"), for -113.
        assertEquals("-113", red.get(0).get("totalamount").toString());
        // The red confirmation for -56.5 is marked uploaded ("1").
        assertEquals("1", record(printed, "sim_red_confirm_bill", "totalamount", -56.5).get("uploadstatus"));
        assertEquals("09", record(printed, "sim_original_bill", "billno", "NEG-001").get("comprehensivestatus"));
        // NEG-003 fails its check before matching, so its match status stays null.
        assertNull(record(printed, "sim_original_bill", "billno", "NEG-003").get("matchstatus"));
    }

    @Test
    void stopsAtTheStepThatTheSettingPushesTo() throws Exception {
        DynamicObject setting = Store.get("bdm_auto_issue", 61);
        // With pushtype "0" the setting stops the flow before the final issue.
        setting.set("pushtype", "0");
        Store.save(new DynamicObject[]{setting});

        Map<String, Object> printed = Launcher.run("task", "BillAutoIssueTask");

        List<Map<String, Object>> red = redInvoices(printed);
        assertEquals(2, red.size());
        // The red invoices are still created, but with issue status "3" instead of "0".
        assertEquals("3", red.get(0).get("issuestatus"));
    }

    @Test
    void aMonthlySettingOfAnotherStrategyDoesNotHideTheDailySetting() throws Exception {
        // a monthly setting for positive bills, due today, whose strategy is not private
        DynamicObject monthly = Store.get("bdm_auto_issue", 61);
        // The record read as 61 is saved with id 62 and its own number, which puts a second,
        // monthly setting in the store.
        monthly.set("id", 62L);
        monthly.set("number", "AUTO-02");
        monthly.set("repeatmode", "month");
        // The day of the month is set to today so that the monthly setting is due on this run.
        monthly.set("day", String.valueOf(LocalDate.now().getDayOfMonth()));
        monthly.set("ctrlstrategy", "1");
        monthly.set("billproperties", "1");
        Store.save(new DynamicObject[]{monthly});

        Map<String, Object> printed = Launcher.run("task", "BillAutoIssueTask");

        // the daily AUTO-01 still runs: NEG-001 and NEG-002 are issued red
        List<Map<String, Object>> red = redInvoices(printed);
        assertEquals(2, red.size());
        // The daily run still issues its two red invoices, so the monthly setting did not take its
        // place.
        assertEquals("0", red.get(0).get("issuestatus"));
    }
}
