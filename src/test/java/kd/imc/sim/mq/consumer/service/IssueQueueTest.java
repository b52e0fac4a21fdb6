/*
 * Tests the issuing queue consumer by publishing messages of order numbers in mq mode. Each run
 * issues the orders' invoices through TaxPlatform and then checks the stored invoices, source
 * bills and failure records through IssueRecords.record. Some tests load the data with Json.load
 * and change records first; the launcher run after that omits --data, so it works on the edited
 * store.
 */
package kd.imc.sim.mq.consumer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.lqpt.service.TaxPlatform;
import kd.imc.sim.IssueRecords;

import static kd.imc.sim.IssueRecords.record;

/**
 * Issue messages of the issuing queue, run from the launcher on examples/issue-queue.json.
 */
class IssueQueueTest {

    private static final String DATA = "examples/issue-queue.json";

    @BeforeEach
    void reset() {
        // Resets the shared state through IssueRecords before each test, so neither stored records
        // nor platform sends carry over from an earlier test.
        IssueRecords.reset();
    }

    @SuppressWarnings("unchecked")
    private static String answer(Map<String, Object> printed) {
        List<Map<String, Object>> messages = (List<Map<String, Object>>) printed.get("result");
        // The answer of the last message in the printed list is the one the tests check.
        return (String) messages.get(messages.size() - 1).get("answer");
    }

    @Test
    void issuesTheInvoicesOfTheMessageAndStoresWhatFailed() throws Exception {
        // One message carries three orders, and each order is issued or refused on its own.
        Map<String, Object> printed = Launcher.run("--data", DATA, "mq", "imc.sim.sim_queue", "[\"ORD-1\",\"ORD-2\",\"ORD-3\"]");

        assertEquals("ack", answer(printed));
        Map<String, Object> issued = record(printed, "sim_vatinvoice", "orderno", "ORD-1");
        assertEquals("0", issued.get("issuestatus"));
        assertEquals("00000001", issued.get("invoiceno"));
        // Source bill 1 is fully issued by ORD-1, so its comprehensive status becomes "09".
        assertEquals("09", record(printed, "sim_original_bill", "id", 1).get("comprehensivestatus"));
        // the line's tax is wrong: checked before sending, never reaches the platform
        Map<String, Object> wrongLine = record(printed, "sim_vatinvoice", "orderno", "ORD-2");
        assertEquals("1", wrongLine.get("issuestatus"));
        assertEquals("第1行税额误差超过0.06", wrongLine.get("result"));
        // Only ORD-1 and ORD-3 reach the platform, because ORD-2 is stopped by the tax check
        // first.
        assertEquals(2, TaxPlatform.sent().size());
        // the platform's refusal is a reason the org allows to re-issue: recorded for the retry task
        assertEquals("税控设备离线", record(printed, "sim_vatinvoice", "orderno", "ORD-3").get("result"));
        assertEquals("A01", record(printed, "sim_fail_auto_issue", "orderno", "ORD-3").get("reason"));
        assertNull(record(printed, "sim_fail_auto_issue", "orderno", "ORD-2"));
    }

    @Test
    void issuingPartOfABillLeavesItsSurplusExcludingTax() throws Exception {
        // Loading the data directly allows bill 1 to be edited before the consumer runs.
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject bill = Store.get("sim_original_bill", 1);
        bill.set("invoiceamount", new BigDecimal("600"));
        bill.set("totaltax", new BigDecimal("78"));
        // The totals must agree with each other: 600 + 78 = 678.
        bill.set("totalamount", new BigDecimal("678"));
        Store.save(new DynamicObject[]{bill});

        // ORD-1 issues 300 + 39 of it
        Map<String, Object> printed = Launcher.run("mq", "imc.sim.sim_queue", "[\"ORD-1\"]");

        Map<String, Object> written = record(printed, "sim_original_bill", "id", 1);
        // Invoiced and surplus amounts both exclude tax: 600 − 300 = 300 left, although 339
        // including tax was issued.
        assertEquals("300", written.get("invoicedamount").toString());
        assertEquals("300", written.get("surplusamount").toString());
        // A partly issued bill must not be given the fully issued status "09".
        assertNotEquals("09", written.get("comprehensivestatus"));
    }

    @Test
    void issuesAVehicleInvoice() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "mq", "imc.sim.sim_queue", "[\"VEH-1\"]");

        // Vehicle orders are written to their own entity, not to "sim_vatinvoice".
        Map<String, Object> vehicle = record(printed, "sim_vatinvoice_vehicles", "orderno", "VEH-1");
        assertEquals("0", vehicle.get("issuestatus"));
        assertEquals("00000001", vehicle.get("invoiceno"));
    }

    @Test
    void discardsAMessageOfUnknownOrdersAndSkipsIssuedInvoices() throws Exception {
        // A message whose orders are not found in the store is discarded rather than acked.
        assertEquals("discard", answer(Launcher.run("--data", DATA, "mq", "imc.sim.sim_queue", "[\"NONE\"]")));

        Launcher.run("mq", "imc.sim.sim_queue", "[\"ORD-1\"]");
        // The second message for ORD-1 finds the invoice already issued and is discarded.
        assertEquals("discard", answer(Launcher.run("mq", "imc.sim.sim_queue", "[\"ORD-1\"]")));
        // Only the first run sent anything to the platform.
        assertEquals(1, TaxPlatform.sent().size());
    }

    @Test
    void discardsAMessageOfAnUnknownOrderOnceTheRetriesAreSpent() throws Exception {
        // the org waits for the order to appear: 3 retries, 3 s apart
        Json.load("{\"imc_config\": [{\"type\": \"SimConsumer\", \"key\": \"recursionQuery\", \"value\": \"1\"}]}");

        // The retry setting is loaded before the run; the message is still discarded after the
        // retries.
        assertEquals("discard", answer(Launcher.run("--data", DATA, "mq", "imc.sim.sim_queue", "[\"NOPE-1\"]")));
    }
}
