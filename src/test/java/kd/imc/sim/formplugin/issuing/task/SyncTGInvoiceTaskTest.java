/*
 * Runs SyncTGInvoiceTask through the launcher on tg-sync.json. It checks which issue results reach
 * the invoices and how the async query records are counted or removed. A cache key set beforehand
 * shows that old records are kept when the daily drop has already happened.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.common.util.CacheHelper;

class SyncTGInvoiceTaskTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        CacheHelper.clear();
        String text = new String(Files.readAllBytes(Paths.get("examples/tg-sync.json")), StandardCharsets.UTF_8);
        // Every TODAY in the file becomes the current ISO date before loading, so records dated
        // TODAY are always of the day the test runs.
        Json.load(text.replace("TODAY", LocalDate.now().toString()));
    }

    @Test
    void issuedResultsAreStoredAndOthersAskedAgainLater() throws Exception {
        Launcher.run("task", "SyncTGInvoiceTask");

        // Invoice 61 gets its issued number. Invoice 62 ends with issuestatus 0 and 63 with 2.
        // Record 3 stays with querycount 3 to be asked again, while records 1 and 4 are removed.
        assertEquals("24330000000000000061", Store.get("sim_vatinvoice", 61).getString("invoiceno"));
        assertEquals("0", Store.get("sim_vatinvoice", 62).getString("issuestatus"));
        assertEquals("2", Store.get("sim_vatinvoice", 63).getString("issuestatus"));
        assertEquals(3, Store.get("sim_async_issue_invoice", 3).getInt("querycount"));
        assertNull(Store.get("sim_async_issue_invoice", 1));
        assertNull(Store.get("sim_async_issue_invoice", 4));
    }

    @Test
    void oldRecordsAreDroppedOnceADay() throws Exception {
        // With the marker key already in the cache, the daily drop is skipped, so record 4 stays
        // with querycount 9.
        CacheHelper.put("sim_async_issue_invoice_delte", "sim_async_issue_invoice_delte", 60);
        Launcher.run("task", "SyncTGInvoiceTask");

        assertEquals(9, Store.get("sim_async_issue_invoice", 4).getInt("querycount"));
    }
}
