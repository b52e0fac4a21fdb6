/*
 * Opens the invoice preview forms through Launcher.run in form mode, with no data file, and reads
 * the view they build. The data preview takes its invoices from a parent page cache given as a
 * JSON file path. The file previews take a pdfUrl and either show it in an iframe or, for the rim
 * page, open rim_file_view with the path. IssueRecords.reset runs before each test.
 */
package kd.imc.sim.formplugin.billpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.imc.sim.IssueRecords;

/**
 * The previews of an invoice: its data (split from a bill, cached by the parent page) and its file.
 */
class InvoicePreviewTest {

    @BeforeEach
    void reset() {
        IssueRecords.reset();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(String formId, String params) throws Exception {
        return (Map<String, Object>) Launcher.run("form", formId, params).get("view");
    }

    @Test
    @SuppressWarnings("unchecked")
    void showsTheCachedInvoiceOfTheIndexWithItsLinesInOrder() throws Exception {
        Map<String, Object> data = (Map<String, Object>) view("sim_invoice_preview_ele",
                "{\"parentPageCache\":\"examples/invoice-preview.json\"}").get("data");

        assertEquals("数电票（普通发票） --旅客运输服务", data.get("title"));
        // Index 2 picks which of the cached invoices is shown.
        assertEquals(2, data.get("index"));
        // lines by seq 0, 1; a seq beyond the line count is not shown
        List<Map<String, Object>> lines = (List<Map<String, Object>>) data.get("entryentity");
        assertEquals(2, lines.size());
        List<Map<String, Object>> travelers = (List<Map<String, Object>>) data.get("travelers");
        // Traveler rows keep their order, and the card type and travel date come through as
        // display text.
        assertEquals("中国护照", travelers.get(1).get("travelercardtype"));
        assertEquals("2024-01-05", travelers.get(0).get("traveldate"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void showsTheFileInAFrameOrInTheFileViewer() throws Exception {
        Map<String, Object> frame = view("sim_single_inv_previe_inh", "{\"pdfUrl\":\"simeinv/ORD-1.pdf\"}");
        // The frame gets the relative pdfUrl joined onto the file server base.
        assertEquals("http://127.0.0.1:8091/file/simeinv/ORD-1.pdf",
                ((Map<String, Object>) frame.get("frames")).get("iframeap"));

        Map<String, Object> rim = view("sim_single_inv_preview", "{\"pdfUrl\":\"simeinv/ORD-1.pdf\",\"page\":\"rim\"}");
        Map<String, Object> viewer = ((List<Map<String, Object>>) rim.get("forms")).get(0);
        assertEquals("rim_file_view", viewer.get("formId"));
        // The rim page passes the same relative path on unchanged.
        assertEquals("simeinv/ORD-1.pdf", ((Map<String, Object>) viewer.get("customParams")).get("path"));
    }
}
