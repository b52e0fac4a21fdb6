/*
 * Exercises the red-confirmation list and its handle task end to end. Each test drives
 * Launcher.run in list or task mode over a data file and a steps script. It then reads the printed
 * result map: "view" holds the messages shown to the user, and "store" holds every entity's
 * records after the run. The bill helper picks a stored bill out of that result by id.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * The red confirmation list: upload, revoke and rollback from the list, run from the launcher on the README's records and steps.
 */
class RedConfirmBillListPluginTest {

    /**
     * Runs before each test so that records saved by an earlier Launcher run cannot change what
     * the next test reads.
     */
    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    void uploadRevokeAndRollbackFromTheList() throws Exception {
        // List mode takes the entity, custom params that limit the list to main org 101, and a
        // steps script of user actions that are replayed on the list.
        Map<String, Object> printed = Launcher.run("--data", "examples/red-confirm-bills.json", "list", "sim_red_confirm_bill",
                "{\"mainOrgIds\":[101]}", "examples/red-confirm-list.steps");

        Map<String, Object> view = (Map<String, Object>) printed.get("view");
        // The script's revoke is refused once, because the bill must be revoked under the tax
        // number that the message names, not under the current org's.
        assertEquals("[红字确认单不能使用当前组织下的税号撤销，仅可通过税号：91440000MA3CCCCC3Z进行撤销]", view.get("errors").toString());
        // Two bills were rolled back, and the rollback reports them in one success message.
        assertEquals("[回退成功2条]", view.get("successes").toString());
        List<Map<String, Object>> bills = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_red_confirm_bill");
        assertEquals("02", bill(bills, 1).get("confirmstatus"));
        assertEquals("08", bill(bills, 4).get("confirmstatus"));
        assertEquals("03", bill(bills, 5).get("confirmstatus"));
        // bill returns null when no stored record has that id, so this checks that bill 7 is gone
        // from the store after the run.
        assertNull(bill(bills, 7));
        // The rollback also puts the source bill's comprehensive status back to "01".
        assertEquals("01", ((List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_original_bill")).get(0).get("comprehensivestatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void redInvoicesOfConfirmedBillsAreIssuedThroughTheBatchQueue() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", "examples/red-confirm-issue.json", "list", "sim_red_confirm_bill",
                "{\"mainOrgIds\":[101]}", "examples/red-confirm-issue.steps");

        assertEquals("[提交开票成功]", ((Map<String, Object>) printed.get("view")).get("successes").toString());
        Map<String, Object> store = (Map<String, Object>) printed.get("store");
        List<Map<String, Object>> bills = (List<Map<String, Object>>) store.get("sim_red_confirm_bill");
        List<Map<String, Object>> invoices = (List<Map<String, Object>>) store.get("sim_vatinvoice");
        // Bill 11 issued ("0"), and its invoice number is copied from the first stored invoice,
        // which must come first in the "sim_vatinvoice" list.
        assertEquals("0", bill(bills, 11).get("issuestatus"));
        assertEquals(invoices.get(0).get("invoiceno"), bill(bills, 11).get("invoiceno"));
        assertEquals("20240501000000000111", invoices.get(0).get("infocode"));
        // Bill 13 is marked failed ("1"), and the platform's refusal text is kept as its fail
        // reason.
        assertEquals("1", bill(bills, 13).get("issuestatus"));
        assertEquals("购方名称不能为空", bill(bills, 13).get("failreason"));
    }

    @Test
    void theDeprecatedHandleTaskDoesNothing() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", "examples/red-confirm-bills.json", "task", "RedConfirmBillHandleTask");

        // Task mode prints the task's answer under "result"; a success flag of true is expected
        // even though the task changes nothing.
        assertEquals(true, ((Map<?, ?>) printed.get("result")).get("success"));
        // Eight bills are still stored after the run, which the test takes to mean the task
        // removed none of the loaded bills.
        assertEquals(8, Store.find("sim_red_confirm_bill", null).size());
    }

    private static Map<String, Object> bill(List<Map<String, Object>> bills, long id) {
        // Ids are compared through Number.longValue because records read from JSON can hold
        // Integer or Long ids; the method gives null when no record matches.
        return bills.stream().filter(b -> ((Number) b.get("id")).longValue() == id).findFirst().orElse(null);
    }
}
