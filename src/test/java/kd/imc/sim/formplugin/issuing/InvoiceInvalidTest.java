/*
 * Runs the invoice invalidation list through the launcher with a steps file, then checks two
 * things: the tips, errors and successes the view collected, and the status each invoice holds in
 * the printed store afterwards. Each test empties the store first and loads the shared DATA file
 * again through --data. Stored values are read back by entity and id with the field helper.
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
 * Invalidating issued invoices from their list, through the tax platform's replacement, run from
 * the launcher on examples/invoices.json.
 */
@SuppressWarnings("unchecked")
class InvoiceInvalidTest {

    /**
     * Both tests write invoice and bill state, so clearing first keeps one test's writes from
     * reaching the other's assertions.
     */
    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    /**
     * The record is found by comparing its id as a long, which holds whatever Number type the
     * store printed. A missing record fails the test with AssertionError instead of yielding null.
     */
    private static Object field(Map<String, Object> printed, String entity, long id, String field) {
        return ((List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity)).stream()
                .filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElseThrow(AssertionError::new).get(field);
    }

    @Test
    void chosenPaperInvoicesAreInvalidatedAndTheRestRefusedWithTheirReason() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "list", "sim_vatinvoice_invalid", "{}", "examples/invoices/invalid.steps");
        Map<String, Object> view = (Map<String, Object>) printed.get("view");

        // Refusals of the electronic invoice and of the abnormal one arrive as tips, while the
        // platform's refusal of 207 arrives as an error. The lists are compared in order, so the
        // order in which refusals are raised matters.
        assertEquals(Arrays.asList("发票号码[24312000000000000201]是电子发票，不能作废，请开具红字发票", "发票号码[00000206]不是正常状态，不能作废"), view.get("tips"));
        assertEquals(Arrays.asList("作废失败：发票[00000207]的状态[02]不能作废"), view.get("errors"));
        assertEquals(Arrays.asList("作废成功"), view.get("successes"));
        // Invoices 203 and 205 end at status 2. Invoice 207, refused by the platform, keeps 0, and
        // the platform's own record 901 still holds the 02 quoted in the error.
        assertEquals("2", field(printed, "sim_vatinvoice", 203, "invoicestatus"));
        assertEquals("0", field(printed, "sim_vatinvoice", 207, "invoicestatus"));
        assertEquals("2", field(printed, "sim_vatinvoice", 205, "invoicestatus"));
        assertEquals("02", field(printed, "taxplatform_invoice", 901, "invoiceStatus"));
    }

    @Test
    void receivablesOfTheBillAreWrittenOffOnlyAfterTheConfirm() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "list", "sim_vatinvoice_invalid", "{}", "examples/invoices/invalid-ar-no.steps");
        Map<String, Object> view = (Map<String, Object>) printed.get("view");

        // The confirm is recorded under its callback id, but no form opens. The bill's write-off
        // status and invoice 205's status both stay 0, so nothing behind the confirm has run.
        assertEquals("cancelOrRedArInvoice", ((List<Map<String, Object>>) view.get("confirms")).get(0).get("callBackId"));
        assertEquals(null, view.get("forms"));
        assertEquals("0", field(printed, "sim_original_bill", 801, "writeoffstatus"));
        assertEquals("0", field(printed, "sim_vatinvoice", 205, "invoicestatus"));
    }
}
