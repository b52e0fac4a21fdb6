/*
 * Loads invoice-files.json with TODAY replaced by today's date and runs SimVatInvoiceFileTask
 * once. The checks cover the invoice files it makes, the file and push statuses, the one mail it
 * sends and the callback log it writes.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.host.FileServer;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.MailServer;
import kd.bos.host.Store;

class SimVatInvoiceFileTaskTest {

    /**
     * Ids above the int range (the task keys invoices by long). Missing files are made (one of an
     * invoice without number fails), the invoice mailed and its result called back.
     */
    @Test
    void missingFilesAreMadeAndTheInvoiceSentAndCalledBack() throws Exception {
        Store.clear();
        String text = new String(Files.readAllBytes(Paths.get("examples/invoice-files.json")), StandardCharsets.UTF_8);
        Json.load(text.replace("TODAY", LocalDate.now().toString()));
        // The mail count is taken before the run, since sent mails may remain from earlier tests,
        // and the run must add exactly one.
        int mails = MailServer.sent().size();
        Launcher.run("task", "SimVatInvoiceFileTask");

        // Four files are stored under invoice/ after the run.
        assertEquals(4, FileServer.find("invoice/").size());
        assertEquals("1", Store.get("sim_vatinvoice", 3000000051L).getString("ofdstatus"));
        // File 4 belongs to the invoice without a number and ends with local status "-1" (failed),
        // while file 6 has local status "0".
        assertEquals("-1", Store.get("sim_vatinvoice_file", 4).getString("localfilestatus"));
        assertEquals("1", Store.get("sim_vatinvoice_file", 5).getString("remotefilestatus"));
        assertEquals("0", Store.get("sim_vatinvoice_file", 6).getString("localfilestatus"));
        // Invoice 3000000051 gets its file (status "1") and push status "2" after the mail.
        assertEquals("2", Store.get("sim_vatinvoice", 3000000051L).getString("pushstatus"));
        assertEquals(mails + 1, MailServer.sent().size());
        assertEquals(1, Store.find("invsm_callback_log", null).size());
    }
}
