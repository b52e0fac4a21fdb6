/*
 * Drives the sim_vatinvoice form through Launcher.run with steps scripts on
 * examples/issue-form.json, then finds saved invoices and bills by field value with
 * IssueRecords.record. There are three runs: issuing from a blank form, issuing a pending invoice
 * opened through invoiceBatchShowFid, and previewing a file. IssueRecords.reset before each test
 * keeps one run's records apart from another's.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.imc.sim.IssueRecords;

import static kd.imc.sim.IssueRecords.record;

/**
 * Issuing on the invoice form (sim_vatinvoice), run from the launcher on examples/issue-form.json.
 */
class CreateInvoicePluginTest {

    private static final String DATA = "examples/issue-form.json";

    @BeforeEach
    void reset() {
        IssueRecords.reset();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("view");
    }

    @Test
    @SuppressWarnings("unchecked")
    void issuesTheInvoiceBuiltFromTheViewAfterRefusingItsMistakes() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_vatinvoice", "{}", "examples/issue-form.steps");

        // Errors follow the order raised: first the line with rate 0.12, then the missing device
        // number. The invoice is still issued afterwards.
        assertEquals(Arrays.asList("第2行税率0.12不可开具", "设备编号不能为空"), view(printed).get("errors"));
        Map<String, Object> invoice = record(printed, "sim_vatinvoice", "buyername", "广州乙贸易有限公司");
        assertEquals("0", invoice.get("issuestatus"));
        assertEquals("00000001", invoice.get("invoiceno"));
        // 2 x 113 and 56.5, prices with tax at 13%: 200 + 26 and 50 + 6.5
        assertEquals(250, ((Number) invoice.get("invoiceamount")).intValue());
        // Totaltax is compared as text, so 32.5 must print without trailing zeros.
        assertEquals("32.5", invoice.get("totaltax").toString());
        Map<String, Object> shown = ((List<Map<String, Object>>) view(printed).get("forms")).get(0);
        // The issued invoice is shown in sim_show_invoice_dialog.
        assertEquals("sim_show_invoice_dialog", shown.get("formId"));
    }

    @Test
    void issuesAPendingInvoiceAndWritesBackItsBill() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_vatinvoice", "{\"invoiceBatchShowFid\":21}",
                "examples/issue-form-wait.steps");

        Map<String, Object> invoice = record(printed, "sim_vatinvoice", "id", 21);
        assertEquals("0", invoice.get("issuestatus"));
        assertEquals("91440600MA5F000003", invoice.get("buyertaxno"));
        // Bill 1 gets comprehensivestatus 09 written back, and the form closes.
        assertEquals("09", record(printed, "sim_original_bill", "id", 1).get("comprehensivestatus"));
        assertEquals(true, view(printed).get("closed"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewsTheFileOfAnAllElectronicInvoiceWithoutIssuing() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_vatinvoice", "{}", "examples/issue-form-preview.steps");

        Map<String, Object> preview = ((List<Map<String, Object>>) view(printed).get("forms")).get(0);
        assertEquals("sim_single_inv_previe_inh", preview.get("formId"));
        assertTrue(((Map<String, Object>) preview.get("frames")).get("iframeap").toString().endsWith(".pdf"));
        // Previewing stores no invoice for the buyer, so nothing is issued.
        assertEquals(null, record(printed, "sim_vatinvoice", "buyername", "广州乙贸易有限公司"));
    }
}
