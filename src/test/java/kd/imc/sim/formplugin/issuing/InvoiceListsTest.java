/*
 * Runs the issued-invoice list, the item list, the wide-table migration list, the scan-to-issue
 * list and the push record form through the launcher. It checks the rows each one shows, picked
 * out column by column. The view helper prepends --data DATA, and DATA is shared by static import
 * with the other issuing tests.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * The lists of issued invoices and their items, the wide table and the scan-to-issue list, run
 * from the launcher on examples/invoices.json.
 */
class InvoiceListsTest {

    static final String DATA = "examples/invoices.json";

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    /**
     * Example: view("list", "sim_vatinvoice", "{}") becomes the five arguments --data, DATA, list,
     * sim_vatinvoice, {}. Only the "view" entry of the launcher's result is returned.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> view(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "--data";
        all[1] = DATA;
        System.arraycopy(args, 0, all, 2, args.length);
        return (Map<String, Object>) Launcher.run(all).get("view");
    }

    /**
     * Values come back in row order and include nulls, so comparing with Arrays.asList checks both
     * the order and the count of rows.
     */
    @SuppressWarnings("unchecked")
    static List<Object> column(Map<String, Object> view, String field) {
        return ((List<Map<String, Object>>) view.get("rows")).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void invoiceListShowsTheInvoicesOfTheChosenMainOrgsSellers() throws Exception {
        // With main org 100001 chosen, only invoices 203, 206 and 207 pass the seller filter.
        assertEquals(Arrays.asList(203L, 206L, 207L), column(view("list", "sim_vatinvoice", "{\"mainOrgIds\":[100001]}"), "id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void invoiceListIsNotFilteredWithoutSharding() throws Exception {
        // The records are loaded directly, and the run below passes no --data, so it works on what
        // Json.load put in the store minus imc_config 1. Without that config the mainOrgIds filter
        // has no effect and all 7 invoices are listed.
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        Store.delete("imc_config", new Object[]{1});
        Map<String, Object> list = (Map<String, Object>) Launcher.run("list", "sim_vatinvoice", "{\"mainOrgIds\":[100001]}").get("view");
        assertEquals(7, column(list, "id").size());
    }

    @Test
    void itemListShowsAndFiltersZeroBasedRowsFromOne() throws Exception {
        // For invoice 201, only item 302 is left after the steps' filter, and its rowno reads 2.
        Map<String, Object> view = view("list", "sim_vatinvoice_item", "{\"invoiceId\":201}", "examples/invoices/items.steps");
        assertEquals(Arrays.asList(302L), column(view, "id"));
        assertEquals(Arrays.asList(2L), column(view, "rowno"));
    }

    @Test
    void itemListOfAnInvoiceCountingFromOneIsLeftAsStored() throws Exception {
        Map<String, Object> view = view("list", "sim_vatinvoice_item", "{\"invoiceId\":203}");
        // The expected values are int literals, so the rows must come back as Integers 0, 1, 1,
        // unchanged. The renumbered rows of invoice 201 come back as Longs.
        assertEquals(Arrays.asList(0, 1, 1), column(view, "rowno"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void wideMigrationCopiesEachItemOfTheChosenSellersInvoices() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "list", "sim_wide_config", "{}", "examples/invoices/wide.steps");
        Map<String, Object> view = (Map<String, Object>) printed.get("view");
        List<Map<String, Object>> wide = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_vatinvoice_wide");

        // The steps first act with no record chosen, which raises the tip. After that, the first
        // config row is migrated (2) and the second stays at 0.
        assertEquals(Arrays.asList("请选择一个记录处理"), view.get("tips"));
        assertEquals(Arrays.asList("2", "0"), column(view, "migratestatus"));
        // Five wide rows are written, one per item. The last one has no goods name, and the null
        // is kept in the list.
        assertEquals(Arrays.asList("办公桌", "办公椅", "维修服务", "服务器", null), wide.stream().map(r -> r.get("itemgoodsname")).collect(Collectors.toList()));
    }

    @Test
    void scanListDeletesTheChosenTitlesAfterTheConfirm() throws Exception {
        Map<String, Object> view = view("list", "sim_scan_invoice", "{}", "examples/invoices/scan-delete.steps");
        // One tip is raised for acting with nothing chosen and one for issuing with the wrong
        // count chosen. After the confirmed delete, only 503 is left.
        assertEquals(Arrays.asList("请选择要执行的数据。", "请选择一条数据进行开票。"), view.get("tips"));
        assertEquals(Arrays.asList(503L), column(view, "id"));
    }

    @Test
    void pushRecordShowsThePhoneRecordsOrTellsThereAreNone() throws Exception {
        // Invoice 201 has two buyer phone records in entryentity1. Invoice 203 has no buyer email
        // records, so an error is shown in their place.
        Map<String, Object> shown = view("form", "sim_vatinvoice_push_record", "{\"invoiceid\":201,\"recordtype\":\"buyerphone\"}");
        assertEquals(2, ((List<?>) ((Map<?, ?>) shown.get("data")).get("entryentity1")).size());
        assertEquals(Arrays.asList("暂无推送记录"), view("form", "sim_vatinvoice_push_record", "{\"invoiceid\":203,\"recordtype\":\"buyeremail\"}").get("errors"));
    }
}
