/*
 * Drives the sim_original_bill list through Launcher.run in "list" mode and checks what the run
 * leaves behind. Each run takes a data file, the opener's params as JSON and a script of steps.
 * The tests then read the returned "view" map (tips, successes, errors, opened forms, rows) and
 * the records in the static Store. Steps come either from a checked-in file or from text written
 * into a per-test temporary directory. forms() reduces the opened dialogs to their form ids in the
 * order they were opened.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * The original bill list (sim_original_bill) and its toolbar, links and filters, run from the launcher.
 */
class OriginalBillListTest {

    /**
     * JUnit gives each test a fresh directory, so the single "steps" file written by list() never
     * carries over between tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void emptyStore() {
        // Launcher writes into the static Store, so it must be emptied first; otherwise checks
        // such as bill 303 being absent could see records left by an earlier test.
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> list(String data, String params, String steps) throws Exception {
        Path file = dir.resolve("steps");
        Files.write(file, steps.getBytes(StandardCharsets.UTF_8));
        return (Map<String, Object>) Launcher.run("--data", data, "list", "sim_original_bill", params, file.toString()).get("view");
    }

    @SuppressWarnings("unchecked")
    private static List<String> forms(Map<String, Object> view) {
        // The order and any repeats are kept, so the toolbar test can compare the exact sequence
        // of dialogs opened, including sim_alle_bill_process twice.
        return ((List<Map<String, Object>>) view.get("forms")).stream().map(f -> (String) f.get("formId")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theToolbarIssuesPreviewsSplitsClosesDeletesAndWithdraws() throws Exception {
        // Passes the checked-in steps file path straight to the launcher, bypassing list() and the
        // temp file.
        Map<String, Object> view = (Map<String, Object>) Launcher.run("--data", "examples/original-bill-list.json", "list", "sim_original_bill", "{}",
                "examples/original-bill-list.steps").get("view");

        // assertEquals on lists also checks order, so the tips must appear in the same order the
        // steps produce them.
        assertEquals(Arrays.asList("单据编号(OB-403)的单据审批状态为暂存,不允许一键开票", "所选2张单据将合并开具", "开票操作批次号为空，无法再次进入工作台"),
                view.get("tips"));
        assertEquals(Arrays.asList("开票成功，发票号码：00000001,00000002", "关闭成功", "回撤成功1条"), view.get("successes"));
        assertEquals(Arrays.asList("sim_alle_bill_process", "sim_ori_preview", "sim_bill_process", "sim_split_process", "sim_select_device",
                "sim_origin_bill_invoices", "sim_alle_bill_process"), forms(view));
        // Bill 306 ends closed, and bills 303 and 307 are no longer in the store after the steps
        // run.
        assertEquals("1", Store.get("sim_original_bill", 306).getString("closestatus"));
        assertEquals(null, Store.get("sim_original_bill", 303));
        assertEquals(null, Store.get("sim_original_bill", 307));
        assertEquals(5, ((List<Object>) view.get("rows")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void billNumbersOfTheOpenerAndTheUsersFilterNarrowTheRows() throws Exception {
        // Two filters apply here: the opener's billNos keeps three bills, and the step's
        // totalamount > 600 filter narrows them further. Only OB-406 passes both.
        Map<String, Object> view = list("examples/original-bill-list.json", "{\"billNos\":\"OB-401,OB-402,OB-406\"}", "filter totalamount > 600\n");

        List<Map<String, Object>> rows = (List<Map<String, Object>>) view.get("rows");
        assertEquals(Collections.singletonList("OB-406"), rows.stream().map(r -> r.get("billno")).collect(Collectors.toList()));
    }

    @Test
    void moreBillsThanTheLimitAreRefusedBeforeTheyAreLoaded() throws Exception {
        Path data = dir.resolve("data.json");
        String text = new String(Files.readAllBytes(Paths.get("examples/original-bill-list.json")), StandardCharsets.UTF_8);
        // replaceFirst inserts an imc_config array as the first key of the first "{" in the file.
        // This assumes that brace opens the root object. With bill_limit_count set to 1, picking
        // two bills must be refused.
        Files.write(data, text.replaceFirst("\\{", "{\"imc_config\": [{\"type\": \"sim\", \"key\": \"bill_limit_count\", \"value\": \"1\"}],")
                .getBytes(StandardCharsets.UTF_8));
        Map<String, Object> view = list(data.toString(), "{}", "pick 301 302\nitem toolbarap bill_process_preview\n");

        assertEquals(Collections.singletonList("最多提交1个单据"), view.get("errors"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void invoicesAreFilledInAndCancelledFromTheList() throws Exception {
        // The script picks two bills, opens the fill-in dialog, types one invoice row, confirms,
        // and answers Yes to the "add" question. It then picks the same bills again and confirms
        // the cancel dialog.
        Map<String, Object> view = list("examples/relate-invoices.json", "{}", "pick 81 82\nitem toolbarap addrelateinvoice\n"
                + "in sim_add_relate_inv addrow entryentity\nin sim_add_relate_inv setrow 0 invoicetype \"026\"\n"
                + "in sim_add_relate_inv setrow 0 invoicecode \"031001900211\"\nin sim_add_relate_inv setrow 0 invoiceno \"10000031\"\n"
                + "in sim_add_relate_inv item toolbarap1 cofirmaddrelateinvs\nanswer add Yes\n"
                + "pick 81 82\nitem toolbarap cancelrelateinvoice\nin sim_cancel_relate_invoice click docancelrelateinvoice\n");

        assertEquals(Arrays.asList("回填发票成功", "取消回填发票成功"), view.get("successes"));
        // Index 1 is the cancel dialog, because the fill-in dialog was opened first.
        Map<String, Object> cancel = ((List<Map<String, Object>>) view.get("forms")).get(1);
        assertEquals("本批次回填包含多个单据，是否全部取消回填？", ((Map<String, Object>) cancel.get("customParams")).get("title"));
        assertEquals("0", Store.get("sim_original_bill", 81).getString("validstate"));
        // signum() ignores scale, so both 0 and 0.00 pass.
        assertEquals(0, Store.get("sim_original_bill", 82).getBigDecimal("invoicedtotalamount").signum());
    }

    @Test
    void fillingInIsRefusedForMixedBatchesAndCancellingWithoutRelations() throws Exception {
        // Each pick-and-click pair produces exactly one refusal tip, in the order listed below.
        Map<String, Object> view = list("examples/relate-invoices.json", "{}", "pick 81 84\nitem toolbarap addrelateinvoice\n"
                + "pick 81 83\nitem toolbarap addrelateinvoice\npick 81\nitem toolbarap cancelrelateinvoice\n");

        assertEquals(Arrays.asList("开票结束的单据，不允许再次回填发票", "不同业务系统的单据不能同时回填!", "没有找到对应的回填发票信息"), view.get("tips"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void finishedBillsShowTheirInvoicesReadOnly() throws Exception {
        Map<String, Object> view = list("examples/relate-invoices.json", "{}", "pick 84 85\nitem toolbarap addrelateinvoice\n");

        // The dialog for finished bills opens read-only: permitEdit is the string "false", the
        // confirm button is hidden, and the grid is pre-filled with the invoice already on the
        // bill.
        Map<String, Object> dialog = ((List<Map<String, Object>>) view.get("forms")).get(0);
        assertEquals("false", ((Map<String, Object>) dialog.get("customParams")).get("permitEdit"));
        assertEquals(false, ((Map<String, Object>) dialog.get("visible")).get("cofirmaddrelateinvs"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) dialog.get("data")).get("entryentity");
        assertEquals("10000033", rows.get(0).get("invoiceno"));
    }
}
