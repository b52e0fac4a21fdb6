/*
 * Opens the status sync form through the launcher for two invoices of one seller tax number. It
 * checks the account error, the summary message, the closed form and the status stored for the
 * invoice the platform knows. The same PARAMS serve a second run without steps, which only checks
 * the account filled in on open.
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
 * Syncing the chosen invoices' status from the tax platform's replacement, run from the launcher
 * on examples/invoices.json.
 */
@SuppressWarnings("unchecked")
class InvoiceStatusSyncTest {

    /**
     * Invoice 207 carries a buyer tax number and 206 does not, but both share the seller tax
     * number named in taxNo.
     */
    static final String PARAMS = "{\"parentList\":\"sim_vatinvoice\",\"taxNo\":\"91440300MA5G0YYY2B\",\"invoices\":["
            + "{\"id\":207,\"salertaxno\":\"91440300MA5G0YYY2B\",\"buyertaxno\":\"91310000MA1FL0XX1A\",\"invoicecode\":\"031001900104\",\"invoiceno\":\"00000207\"},"
            + "{\"id\":206,\"salertaxno\":\"91440300MA5G0YYY2B\",\"invoicecode\":\"031001900104\",\"invoiceno\":\"00000206\"}]}";

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @Test
    void statusOfTheInvoicesTheTaxPlatformKnowsIsStoredAndCounted() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_invoice_status_sync", PARAMS, "examples/invoices/status-sync.steps");
        Map<String, Object> view = (Map<String, Object>) printed.get("view");
        List<Map<String, Object>> invoices = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_vatinvoice");

        // The account error comes first, from the steps. The later sync counts 2 invoices, with 1
        // success (207, stored as status 2) and 1 failure, and then closes the form.
        assertEquals(Arrays.asList("电子税局账号不能为空"), view.get("errors"));
        assertEquals(Arrays.asList("同步结束，总数量2条，成功1条，失败1条"), view.get("messages"));
        assertEquals(true, view.get("closed"));
        assertEquals("2", invoices.stream().filter(i -> ((Number) i.get("id")).longValue() == 207).findFirst().get().get("invoicestatus"));
    }

    @Test
    void accountOfTheTaxNumberIsFilledWhenTheFormOpens() throws Exception {
        // No steps file is given, so the issueaccount value is whatever the form filled in while
        // opening for taxNo.
        Map<String, Object> view = (Map<String, Object>) Launcher.run("--data", DATA, "form", "sim_invoice_status_sync", PARAMS).get("view");
        assertEquals("13900001111", ((Map<String, Object>) view.get("data")).get("issueaccount"));
    }
}
