/*
 * Drives the merge workbench (sim_bill_process) and the split workbench (sim_split_process)
 * through Launcher.run in form mode with a steps script. Each test then checks three things: the
 * messages sent to the custom control, the issue requests recorded by IssueServiceHelper, and the
 * bills left in Store. The launcher takes a file path, so run always writes the script to a
 * temporary file first. Store.clear and IssueServiceHelper.reset run before each test, so request
 * counts start at zero.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.common.helper.IssueServiceHelper;

/** The split and merge workbenches (sim_bill_process, sim_split_process) on examples/workbench-bills.json. */
@SuppressWarnings("unchecked")
class SplitMergeWorkbenchTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
        IssueServiceHelper.reset();
    }

    private static Map<String, Object> run(String formId, String params, String steps) throws Exception {
        Path file = Files.createTempFile("steps", ".txt");
        // A string ending in .steps is read as a path and its text copied. Anything else is taken
        // as the script itself, which lets a test append steps to a stored script.
        Files.write(file, (steps.endsWith(".steps") ? new String(Files.readAllBytes(Paths.get(steps)), StandardCharsets.UTF_8) : steps)
                .getBytes(StandardCharsets.UTF_8));
        return Launcher.run("--data", "examples/workbench-bills.json", "form", formId, params, file.toString());
    }

    /** What the custom control was sent for the event, last first. */
    private static JSONObject sent(Map<String, Object> printed, String event) {
        // Messages for customcontrolap are kept under view.controls.
        List<Object> sent = (List<Object>) ((Map<String, Object>) ((Map<String, Object>) printed.get("view")).get("controls")).get("customcontrolap");
        // Searching from the end returns the latest message for the event, so a repeated preview
        // yields its final state.
        for (int i = sent.size() - 1; i >= 0; i--) {
            // Round-tripping through JSON text turns whatever map type the launcher printed into a
            // JSONObject.
            JSONObject one = JSON.parseObject(JSON.toJSONString(sent.get(i)));
            if (event.equals(one.getString("event"))) {
                return one;
            }
        }
        throw new AssertionError("nothing sent for " + event);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 4294 and 4294.00 count as equal, which BigDecimal.equals
        // would reject. String.valueOf lets numbers and strings both be parsed.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " != " + actual);
    }

    @Test
    void mergedBillsAreSplitByTheLimitPreviewedAndIssued() throws Exception {
        Map<String, Object> printed = run("sim_bill_process", "{\"pks\":[301,302,303]}", "examples/workbench-merge.steps");
        JSONObject preview = sent(printed, "preview/show").getJSONObject("data");
        // The three bills are cut into five invoices by the invoice limit.
        assertEquals(5, preview.getIntValue("count"));
        assertAmount("4294", preview.get("totalamount"));
        JSONArray issued = sent(printed, "preview/issue").getJSONObject("data").getJSONArray("issued");
        // stripTrailingZeros followed by toPlainString turns 1000.00 into 1000 rather than 1E+3,
        // so the amounts can be compared as plain strings.
        assertEquals(Arrays.asList("1000", "400", "800", "800", "800"), issued.stream()
                .map(i -> ((JSONObject) i).getBigDecimal("invoiceamount").stripTrailingZeros().toPlainString()).collect(java.util.stream.Collectors.toList()));
        assertEquals(5, IssueServiceHelper.requests().size());
        assertEquals("2", Store.get("sim_original_bill", 303L).getString("validstate"));
        // Bill 303 is expected to show validstate 2 and 2400 issued on its first line after the
        // run.
        assertAmount("2400", Store.get("sim_original_bill", 303L).getDynamicObjectCollection("sim_original_bill_item").get(0).get("issuedamount"));
    }

    @Test
    void issuingTheSamePreviewAgainIssuesNothingTwice() throws Exception {
        String steps = new String(Files.readAllBytes(Paths.get("examples/workbench-merge.steps")), StandardCharsets.UTF_8);
        // The merge script is run with a second preview/issue appended. The request count staying
        // at five and the invoiced amount at 2400 show that the repeat issues nothing new.
        run("sim_bill_process", "{\"pks\":[301,302,303]}", steps + "custom preview/issue\n");
        assertEquals(5, IssueServiceHelper.requests().size());
        assertAmount("2400", Store.get("sim_original_bill", 303L).get("invoicedamount"));
    }

    @Test
    void aRebateIsSpreadOverTheMergedInvoiceSavedAndIssued() throws Exception {
        Map<String, Object> printed = run("sim_split_process", "{\"pks\":[301,302]}", "examples/workbench-split.steps");
        JSONArray items = JSON.parseArray(JSON.toJSONString(IssueServiceHelper.requests().get(0).get("items")));
        assertEquals(6, items.size());
        // Rowtypes alternate 2 and 1 across the six rows: each goods line is followed by its share
        // of the rebate.
        assertEquals(Arrays.asList("2", "1", "2", "1", "2", "1"), items.stream().map(i -> ((JSONObject) i).getString("rowtype"))
                .collect(java.util.stream.Collectors.toList()));
        assertAmount("-141.25", items.getJSONObject(1).get("taxamount"));
        assertAmount("1582", sent(printed, "preview/issue").getJSONObject("data").getJSONArray("issued").getJSONObject(0).get("totalamount"));
        // Bill 302's second line records -200 issued.
        assertAmount("-200", Store.get("sim_original_bill", 302L).getDynamicObjectCollection("sim_original_bill_item").get(1).get("issuedamount"));
        // No sim_bill_workbench record remains after the split workbench has issued.
        assertTrue(Store.find("sim_bill_workbench", null).isEmpty());
    }

    @Test
    void lineCountAndAmountRulesCutInvoicesAndLines() throws Exception {
        Map<String, Object> byLines = run("sim_bill_process", "{\"pks\":[301,302]}",
                "custom bill/mergebill {\"pks\":[301,302],\"isMergeBill\":true}\ncustom process/processnext {\"splitrule\":802}\n");
        JSONArray invoices = sent(byLines, "preview/show").getJSONObject("data").getJSONObject("treatmentInvoiceList").getJSONArray("301");
        assertEquals(2, invoices.size());
        assertEquals(2, invoices.getJSONObject(1).getJSONArray("items").size());
        // Emptying the store between the two launches makes the second one start from the data
        // file again.
        Store.clear();
        // Split rule 805 cuts bill 303 by amount into three invoices.
        Map<String, Object> byAmount = run("sim_split_process", "{}", "custom process/processnextstep {\"billIds\":[303],\"splitrule\":805}\n");
        invoices = sent(byAmount, "preview/show").getJSONObject("data").getJSONObject("treatmentInvoiceList").getJSONArray("303");
        assertEquals(3, invoices.size());
        JSONObject last = invoices.getJSONObject(2).getJSONArray("items").getJSONObject(0);
        assertAmount("400", last.get("amount"));
        assertAmount("52", last.get("tax"));
        // The last piece carries amount 400 at quantity 0.5, which is a unit price of 800. Its id
        // is the line id with -3 appended, as the third cut.
        assertAmount("0.5", last.get("num"));
        assertEquals("3031-3", last.getString("id"));
    }

    @Test
    void refusedSplitsAndARepeatedMergeAreReported() throws Exception {
        Map<String, Object> view = (Map<String, Object>) run("sim_bill_process", "{\"pks\":[303,304]}", "examples/workbench-refused.steps").get("view");
        assertEquals(Arrays.asList("单据B-303第1行单价800大于单张发票限额500，无法按数量拆分", "开票设备未同步限额，请先配置设备限额"), view.get("errors"));
        assertEquals("bill/mergebill", ((List<Map<String, Object>>) view.get("confirms")).get(0).get("callBackId"));
    }
}
