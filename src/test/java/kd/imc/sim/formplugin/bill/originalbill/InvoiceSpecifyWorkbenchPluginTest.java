/*
 * Runs the invoice-specify form with step scripts on one data file and one params file. It then
 * checks the per-row errors, the matched rows returned to the opener, and the occupystatus flags
 * left in the store.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/** Specifying a blue invoice or red confirmations for match bills (sim_invoice_specify), on examples/invoice-specify.json. */
@SuppressWarnings("unchecked")
class InvoiceSpecifyWorkbenchPluginTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    /**
     * Each call writes the steps to a temporary file and reruns the launcher on the same data, so
     * the tests share nothing but the cleared store.
     */
    private static Map<String, Object> specify(String steps) throws Exception {
        Path file = Files.createTempFile("steps", ".txt");
        Files.write(file, steps.getBytes(StandardCharsets.UTF_8));
        return (Map<String, Object>) Launcher.run("--data", "examples/invoice-specify.json", "form", "sim_invoice_specify",
                "@examples/invoice-specify-params.json", file.toString()).get("view");
    }

    @Test
    void chosenInvoiceAndConfirmationsAreMatchedAndOccupied() throws Exception {
        Map<String, Object> view = specify(new String(Files.readAllBytes(java.nio.file.Paths.get("examples/invoice-specify.steps")), StandardCharsets.UTF_8));
        // Besides the error for RC-603 on row 2, the returned rows and the occupystatus 1 on the
        // invoice, the wide invoice and confirmation 602 show what the steps finally chose.
        assertEquals(Collections.singletonList("第[2]行，红字确认单[RC-603]已被占用，请重新选择"), view.get("errors"));
        List<Map<String, Object>> matched = (List<Map<String, Object>>) view.get("returnData");
        assertEquals("3", matched.get(0).get("matchtarget"));
        assertEquals("01", matched.get(0).get("redreason"));
        assertEquals("2", matched.get(1).get("matchtarget"));
        assertEquals(2, matched.get(1).get("matchinvoicenum"));
        assertEquals("1", Store.get("sim_vatinvoice", 1101L).getString("occupystatus"));
        assertEquals("1", Store.get("sim_vatinvoice_wide", 1L).getString("occupystatus"));
        assertEquals("1", Store.get("sim_red_confirm_bill", 602L).getString("occupystatus"));
    }

    @Test
    void wrongChoicesAreRefusedRowByRow() throws Exception {
        // Three clicks and three refusals: an occupied invoice, an unknown invoice number, and
        // confirmations whose amount does not match the row.
        Map<String, Object> view = specify("select entryentity 0\nsetrow 0 matchtype \"0\"\nsetrow 0 blueinvoiceno 24310000000000000012\nclick btn_ok\n"
                + "setrow 0 blueinvoiceno 24310000000000000099\nclick btn_ok\n"
                + "select entryentity 1\nsetrow 1 matchtype \"1\"\nsetrow 0 matchtype \"1\"\nsetrow 0 infocode RC-601\nsetrow 1 infocode RC-601,RC-602\nclick btn_ok\n");
        assertEquals(Arrays.asList("第[1]行，发票[24310000000000000012]已被占用，请重新选择", "第[1]行，发票号码填写有误",
                "第[1]行，指定红字确认单金额与填写金额不匹配"), view.get("errors"));
        // The form stays open after the refusals, and RC-601 keeps occupystatus 0, so a refused
        // choice occupies nothing.
        assertEquals(false, view.get("closed"));
        assertEquals("0", Store.get("sim_red_confirm_bill", 601L).getString("occupystatus"));
    }
}
