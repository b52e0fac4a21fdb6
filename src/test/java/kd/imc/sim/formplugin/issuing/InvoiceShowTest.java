/*
 * Opens sim_show_invoice_dialog through the launcher, with either an invoice id or an order
 * number, and checks what the dialog opened or showed and what it wrote to the store. The records
 * written include the upload status, the management platform copy, the fetched file and the synced
 * fields. Records are read back by any key with the field helper.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.InvoiceListsTest.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * Showing one issued invoice (sim_show_invoice_dialog), run from the launcher on examples/invoices.json.
 */
@SuppressWarnings("unchecked")
class InvoiceShowTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    private static Map<String, Object> show(String params) throws Exception {
        return Launcher.run("--data", DATA, "form", "sim_show_invoice_dialog", params);
    }

    /**
     * value.equals is used, so the value must have the stored type: 203L for a Long id, a String
     * for orderno. A value of 203 would find nothing and throw AssertionError.
     */
    private static Object field(Map<String, Object> printed, String entity, String key, Object value, String field) {
        return ((List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity)).stream()
                .filter(r -> value.equals(r.get(key))).findFirst().orElseThrow(AssertionError::new).get(field);
    }

    private static Map<String, Object> view(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("view");
    }

    @Test
    void paperInvoiceOpensItsShowFormAndIsPushedToTheManagementPlatform() throws Exception {
        // A paper invoice opens sim_vatinvoice_show, marks uploadismcstatus 1, and leaves an
        // ismc_invoice record under order ORD-203 carrying its number.
        Map<String, Object> printed = show("{\"id\":203}");
        Map<String, Object> form = ((List<Map<String, Object>>) view(printed).get("forms")).get(0);

        assertEquals("sim_vatinvoice_show", form.get("formId"));
        assertEquals("1", field(printed, "sim_vatinvoice", "id", 203L, "uploadismcstatus"));
        assertEquals("00000203", field(printed, "ismc_invoice", "orderno", "ORD-203", "invoiceno"));
    }

    @Test
    void invoiceWithItsFileShowsTheFileFetchedByRpa() throws Exception {
        // Invoice 204's file is shown in the iframeap frame from its full URL, while the file
        // record keeps only the relative path.
        Map<String, Object> printed = show("{\"id\":204}");

        assertEquals("http://127.0.0.1:8091/file/rpa/91310000MA1FL0XX1A/24312000000000000204.pdf",
                ((Map<String, Object>) view(printed).get("frames")).get("iframeap"));
        assertEquals("rpa/91310000MA1FL0XX1A/24312000000000000204.pdf", field(printed, "sim_vatinvoice_file", "id", 705L, "localfileurl"));
    }

    @Test
    void invoiceKnownToThePlatformIsSyncedBackAndAMissingOneIsTold() throws Exception {
        // Looking up by order number syncs 205 back: uploadismcstatus becomes 2 and pdffileurl is
        // filled from the platform.
        Map<String, Object> printed = show("{\"orderno\":\"ORD-205\"}");
        assertEquals("2", field(printed, "sim_vatinvoice", "id", 205L, "uploadismcstatus"));
        assertEquals("http://localhost/files/205.pdf", field(printed, "sim_vatinvoice", "id", 205L, "pdffileurl"));

        // The first run's writes are cleared before showing an order number that the data lacks,
        // and that lookup ends in a single error.
        Store.clear();
        assertEquals(Arrays.asList("发票不存在"), view(show("{\"orderno\":\"ORD-999\"}")).get("errors"));
    }
}
