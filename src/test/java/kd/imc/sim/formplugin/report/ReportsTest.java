/*
 * Tests three reports and a summary list through the launcher: the invoice status report, the
 * vehicle report and the reconciliation summary. Helpers unwrap the printed view into its rows and
 * into the forms it opened, and join chosen row fields so that a whole row can be compared as one
 * string. Tests that run the launcher more than once call Store.clear() in between, because each
 * run with --data loads the data file into the same store.
 */
package kd.imc.sim.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * The invoice status report, the vehicle report and the reconciliation summary list, run from the
 * launcher on examples/reports.json.
 */
@SuppressWarnings("unchecked")
class ReportsTest {

    private static final String DATA = "examples/reports.json";
    /**
     * The shared filter chooses orgs 100000 and 100001 and a period of exactly one month, which
     * the report accepts.
     */
    private static final String JUNE = "{\"org\":[100000,100001],\"startdate\":\"2024-06-01\",\"enddate\":\"2024-06-30\"}";

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    private static Map<String, Object> view(String... args) throws Exception {
        return (Map<String, Object>) Launcher.run(args).get("view");
    }

    private static List<Map<String, Object>> rows(Map<String, Object> view) {
        return (List<Map<String, Object>>) view.get("rows");
    }

    /** The ids of the invoices on each list that the view opened. */
    private static List<List<Object>> opened(Map<String, Object> view) {
        // For each form that the view opened, lists the ids of the rows shown on it, so that a
        // drill-down can be checked by invoice ids.
        return ((List<Map<String, Object>>) view.get("forms")).stream()
                .map(f -> rows(f).stream().map(r -> r.get("id")).collect(Collectors.toList())).collect(Collectors.toList());
    }

    private static String line(Map<String, Object> row, String... fields) {
        // String.valueOf would print "null" for an absent field, so the blanks in the expected
        // lines show that those fields hold empty strings.
        return Arrays.stream(fields).map(f -> String.valueOf(row.get(f))).collect(Collectors.joining(" "));
    }

    @Test
    void statusReportSumsIssuedValidInvoicesOfJuneAndOpensTheRowsInvoices() throws Exception {
        // The steps script clicks a row so that the report opens that row's invoices.
        Map<String, Object> view = view("--data", DATA, "report", "sim_status_report", JUNE, "examples/status-report.steps");

        List<String> lines = rows(view).stream().map(r -> line(r, "salername", "invoicetype", "issuetype", "invoicenum", "totalamount"))
                .collect(Collectors.toList());
        // Rows are grouped by seller with a subtotal after each group and a grand total at the
        // end; for example 1695 + 226 = 1921 with 2 + 1 = 3 invoices, and 1921 + 318 = 2239 with 3
        // + 1 = 4.
        assertEquals(Arrays.asList("上海星河贸易有限公司 08xdp 0 2 1695", "上海星河贸易有限公司 10xdp 6 1 226", "上海星河贸易有限公司 小计  3 1921",
                "深圳蓝海科技有限公司 10xdp 0 1 318", "深圳蓝海科技有限公司 小计  1 318", " 总计  4 2239"), lines);
        // The first opened list holds invoices 21 and 22, the two invoices counted on the first
        // detail row.
        assertEquals(Arrays.asList(21L, 22L), opened(view).get(0));
    }

    @Test
    void vehicleReportSumsVehicleAndUsedCarInvoicesByIssuerAndOpensASubtotalsInvoices() throws Exception {
        Map<String, Object> view = view("--data", DATA, "report", "sim_vehicle_report", JUNE);
        List<Map<String, Object>> rows = rows(view);
        // The grand total is the last row.
        Map<String, Object> total = rows.get(rows.size() - 1);
        assertEquals("总计 5 430000 42900", line(total, "invoicetype", "invoicenum", "invoiceamount", "totaltax"));

        int subtotal = 0;
        // Scans for the first seller's subtotal row; an IndexOutOfBoundsException is thrown if no
        // such row exists.
        while (!("小计".equals(rows.get(subtotal).get("invoicetype")) && "上海星河贸易有限公司".equals(rows.get(subtotal).get("issuename")))) {
            subtotal++;
        }
        assertEquals("3 342500", line(rows.get(subtotal), "invoicenum", "totalamount"));
        // The drill-down script is written after the scan because the row index to click depends
        // on how the report orders its rows.
        java.nio.file.Path steps = java.nio.file.Files.createTempFile("vehicle-report", ".steps");
        java.nio.file.Files.write(steps, ("rowlink invoicenum " + subtotal).getBytes());
        // The store is cleared so that the next run loads the data file into an empty store.
        Store.clear();
        // Clicking the subtotal's invoice count opens one list holding invoices 51, 52 and 53,
        // which agrees with the subtotal's count of 3.
        assertEquals(Collections.singletonList(Arrays.asList(51L, 52L, 53L)),
                opened(view("--data", DATA, "report", "sim_vehicle_report", JUNE, steps.toString())));
    }

    @Test
    void reportFilterIsRefusedBeforeTheQuery() throws Exception {
        // With no org and a period spanning three months, the month limit is reported first, and
        // queryRefused shows that the report query never ran.
        Map<String, Object> view = view("--data", DATA, "report", "sim_status_report", "{\"startdate\":\"2024-04-01\",\"enddate\":\"2024-06-30\"}");
        assertEquals(Collections.singletonList("查询时间段不能超过1个月"), view.get("tips"));
        assertEquals(true, view.get("queryRefused"));
        Store.clear();
        // A start date later than the end date is refused with its own tip.
        view = view("--data", DATA, "report", "sim_vehicle_report", "{\"startdate\":\"2024-06-20\",\"enddate\":\"2024-06-10\"}");
        assertEquals(Collections.singletonList("开始日期需小于结束日期"), view.get("tips"));
        Store.clear();
        // the login org (100000) has no bos_org record here, so no org is chosen by default
        view = view("report", "sim_status_report", "{\"startdate\":\"2024-06-01\",\"enddate\":\"2024-06-30\"}");
        assertEquals(Collections.singletonList("组织信息必填"), view.get("tips"));
    }

    @Test
    void reconciliationSumOpensTheInvoiceOfTheClickedItemOrTellsItIsGone() throws Exception {
        // The steps script clicks entries on the reconciliation summary, one of which no longer
        // has an invoice.
        Map<String, Object> view = view("--data", DATA, "list", "sim_reconciliation_sum", "{}", "examples/reconciliation.steps");

        assertEquals(Collections.singletonList("发票不存在或已被删除"), view.get("tips"));
        List<Map<String, Object>> forms = (List<Map<String, Object>>) view.get("forms");
        assertEquals(1, forms.size());
        assertEquals("sim_show_invoice_dialog", forms.get(0).get("formId"));
        // Only one form opens, the invoice dialog for invoice 21; the entry whose invoice is
        // missing only produces the tip.
        assertEquals(21L, ((Map<String, Object>) forms.get(0).get("customParams")).get("id"));
    }
}
