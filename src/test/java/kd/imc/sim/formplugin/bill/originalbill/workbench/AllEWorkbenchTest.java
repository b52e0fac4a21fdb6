/*
 * Drives the all-electronic workbench form with a step script through the launcher, then checks
 * the view, the stored records and the requests the issue helper recorded. Each test starts with
 * an empty store and helper. It takes the shared steps file, either whole, cut before a marker
 * line, or with extra steps spliced in. It then opens the form on bills 401 to 404. Assertions
 * read the confirmations shown, the tips and errors, the amounts on the bills and the invoice's
 * occupy status.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.common.helper.IssueServiceHelper;

/** The all-electronic workbench (sim_alle_bill_process) on examples/workbench-alle.json. */
@SuppressWarnings("unchecked")
class AllEWorkbenchTest {

    /**
     * The marker lines in this script ("# positive flow", "# negative flow", "# issue", "# N-404
     * is given", "# going back") are where the tests cut it or insert steps, so renaming one
     * breaks the tests that use it.
     */
    private static final String STEPS = "examples/workbench-alle.steps";

    @BeforeEach
    void emptyStore() {
        // Store and the helper's request list are static, so without this reset a count such as
        // two issue requests would include requests from earlier tests.
        Store.clear();
        IssueServiceHelper.reset();
    }

    private static Map<String, Object> run(String steps) throws Exception {
        // The launcher takes its steps as a file path, so the text is written to a temporary file
        // first.
        Path file = Files.createTempFile("steps", ".txt");
        Files.write(file, steps.getBytes(StandardCharsets.UTF_8));
        // Reloads the data file on every run and returns only the "view" part of the printed map.
        return (Map<String, Object>) Launcher.run("--data", "examples/workbench-alle.json", "form", "sim_alle_bill_process",
                "{\"pks\":[401,402,403,404]}", file.toString()).get("view");
    }

    private static String steps(String until) throws Exception {
        String all = new String(Files.readAllBytes(Paths.get(STEPS)), StandardCharsets.UTF_8);
        // Keeps everything before the first occurrence of the marker, without the marker itself;
        // if the marker is absent, indexOf gives -1 and substring throws.
        return until == null ? all : all.substring(0, all.indexOf(until));
    }

    private static List<Object> confirmIds(Map<String, Object> view) {
        // The ids come back in the order the confirmations were shown, so comparing with a list
        // also checks the order.
        return ((List<Map<String, Object>>) view.get("confirms")).stream().map(c -> c.get("callBackId")).collect(Collectors.toList());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "700.6" matches 700.60; String.valueOf lets the actual value
        // be a number or a string.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " != " + actual);
    }

    @Test
    void positiveAndNegativeFlowsIssueBlueAndRedInvoices() throws Exception {
        Map<String, Object> view = run(steps(null));
        assertEquals(java.util.Arrays.asList("nextstep", "nextstep_negative_1", "issue_negative"), confirmIds(view));
        assertEquals(Collections.singletonList("已进行负数单据匹配，无法返回上一步，请先取消匹配"), view.get("tips"));
        // One blue request, the first at 700.6, and one red request for confirmation RC-611.
        assertEquals(2, IssueServiceHelper.requests().size());
        assertAmount("700.6", IssueServiceHelper.requests().get(0).get("totalamount"));
        assertEquals("RC-611", IssueServiceHelper.requests().get(1).get("infocode"));
        assertEquals("2", Store.get("sim_original_bill", 401L).getString("validstate"));
        assertAmount("-100", Store.get("sim_original_bill", 404L).get("invoicedamount"));
        assertEquals("1", Store.get("sim_vatinvoice", 1201L).getString("occupystatus"));
        assertTrue(((List<String>) view.get("errors")).get(0).endsWith("未申请或未确认，不能开具红字发票"));
    }

    @Test
    void issuingTheRedPreviewAgainDoesNotIssueTheConfirmationTwice() throws Exception {
        // Runs the whole flow and then issues the red preview again; the request count stays at
        // two and the invoiced amount stays at -100, which shows the second issue did not reach
        // the helper.
        run(steps(null) + "custom preview/negative/issue\nanswer issue_negative Yes\n");
        assertEquals(2, IssueServiceHelper.requests().size());
        assertAmount("-100", Store.get("sim_original_bill", 404L).get("invoicedamount"));
    }

    @Test
    void anotherSplitRuleOnThePositiveTabSplitsThePositiveBillsAgainAndNothingElse() throws Exception {
        // Stops before the negative flow and inserts a split-rule change to rule 804 just before
        // the positive flow.
        run(steps("# negative flow").replace("# positive flow", "custom process/positive/changeSplitRule {\"splitrule\":804}\n# positive flow"));
        assertEquals(2, Store.find("sim_match_bill", null).size());
        assertEquals(1, IssueServiceHelper.requests().size());
        assertAmount("700.6", IssueServiceHelper.requests().get(0).get("totalamount"));
    }

    @Test
    void applyingUploadsThePreGeneratedConfirmation() throws Exception {
        // Stops before issuing, with the answer turned to Yes so the pre-generated confirmation is
        // uploaded.
        run(steps("# issue").replace("answer nextstep_negative_1 No", "answer nextstep_negative_1 Yes"));
        // Confirmation 611 comes from the data file, so any other confirmation is the one the
        // workbench generated; the test fails if there is none.
        DynamicObject generated = Store.find("sim_red_confirm_bill", null).stream().filter(c -> c.getLong("id") != 611L).findFirst()
                .orElseThrow(AssertionError::new);
        assertEquals("1", generated.getString("uploadstatus"));
        assertEquals("02", generated.getString("confirmstatus"));
        assertAmount("-200", generated.get("invoiceamount"));
        assertEquals("24310000000000001201", generated.getString("originalinvoiceno"));
    }

    @Test
    void cancelledMatchReleasesTheInvoiceAndLetsTheUserGoBack() throws Exception {
        // Cuts the script before invoice N-404 is given, cancels the match, confirms it, and then
        // presses the previous-step button on the negative tab.
        Map<String, Object> view = run(steps("# N-404 is given") + "custom process/negative/cancelMatch\nanswer cancel_match Yes\n"
                + "item toolbarap_negative_1 prestep_negative_1\n");
        assertEquals("0", Store.get("sim_vatinvoice", 1201L).getString("occupystatus"));
        assertTrue(Store.find("sim_match_bill", null).stream().allMatch(m -> "0".equals(m.getString("matchstatus"))));
        assertEquals(Collections.singletonList("已进行正数单据开票，无法返回上一步"), view.get("tips"));
    }

    @Test
    void aTaxDifferenceWithinTheToleranceIsAskedAbout() throws Exception {
        // The data is loaded here instead of through "--data", so the setting and the changed tax
        // can be saved before the form opens.
        kd.bos.host.Json.load(new String(Files.readAllBytes(Paths.get("examples/workbench-alle.json")), StandardCharsets.UTF_8));
        DynamicObject setting = Store.newObject("imc_config");
        setting.set("type", "sim_parameter");
        setting.set("key", "negativebilldiff");
        // A tolerance of 0.05 in the negative-bill difference setting, with the confirmation's tax
        // set to -13.02, makes the difference fall inside it.
        setting.set("value", "0.05");
        DynamicObject confirm = Store.get("sim_red_confirm_bill", 611L);
        confirm.set("totaltax", new BigDecimal("-13.02"));
        Store.save(new DynamicObject[]{setting, confirm});
        Path file = Files.createTempFile("steps", ".txt");
        Files.write(file, (steps("# going back") + "item toolbarap_negative_1 nextstep_negative_1\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> view = (Map<String, Object>) Launcher.run("form", "sim_alle_bill_process", "{\"pks\":[401,402,403,404]}",
                file.toString()).get("view");
        // The difference question is expected as the second confirmation, after the first
        // "nextstep".
        assertEquals("negativeBillDiffNextStep", confirmIds(view).get(1));
    }
}
