/*
 * Tests negative-bill matching against blue invoices through the launcher in task, list, form and
 * op modes. The runs cover the match task, the negative bill list, the asynchronous match task,
 * the match bill form and the cancel-match operation. Each test reads the printed store: match
 * bills and their relations, the source bills' match and comprehensive statuses, and the blue
 * invoices' occupy status. The asynchronous task's callbacks are captured by CallbackServer, which
 * is reset with the Store before each test. DATA feeds the task and list tests; BILL holds an
 * existing match bill (701) for the form, revoke and config tests.
 */
package kd.imc.sim.schedule.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CallbackServer;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * Negative bill matching from the launcher: the match task, the negative bill list, the asynchronous
 * match task with its callbacks, the match bill form and the revoke of a match.
 */
class NegativeBillMatchTest {

    private static final String DATA = "examples/negative-match.json";
    private static final String BILL = "examples/match-bill.json";

    @BeforeEach
    void empty() {
        Store.clear();
        // Resets the captured callback posts so that received() only holds posts from the current
        // test.
        CallbackServer.reset();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> records(Map<String, Object> printed, String entity) {
        // Returns null, not an empty list, when the store printed no records of that entity.
        return (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity);
    }

    private static Map<String, Object> record(Map<String, Object> printed, String entity, long id) {
        // Unlike a lookup that returns null, a missing record fails the test here with an
        // AssertionError.
        return records(printed, entity).stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElseThrow(AssertionError::new);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static String task(String rule) {
        // The rule id is placed into the JSON unquoted, as a number; the request matches bills 201
        // and 202 for org 100.
        return "{\"request\":{\"pks\":[201,202],\"orgid\":100,\"matchrule\":" + rule + ",\"redreason\":\"01\"}}";
    }

    @Test
    void matchTaskMatchesBillsToBlueInvoicesByIssueTime() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "task", "NegativeBillMatchTask", task("401"));

        // The task's message counts 2 bills matched: 1 fully, 1 partly, and none with no match.
        assertEquals("共匹配2条，全部匹配1条，部分匹配1条，零匹配0条", map(map(printed.get("result")).get("data")).get("errMsg"));
        List<Map<String, Object>> matchBills = records(printed, "sim_match_bill");
        assertEquals("1", matchBills.get(0).get("matchstatus"));
        Map<String, Object> partial = matchBills.get(1);
        // The second match bill is only partly matched ("5"): it matched -250 over 2 blue
        // invoices.
        assertEquals("5", partial.get("matchstatus"));
        assertEquals(-250, ((Number) partial.get("matchamount")).intValue());
        assertEquals(2, partial.get("matchinvoicenum"));
        // The partial match is copied onto source bill 202, as match status "5" and comprehensive
        // status "05".
        assertEquals("5", record(printed, "sim_original_bill", 202).get("matchstatus"));
        assertEquals("05", record(printed, "sim_original_bill", 202).get("comprehensivestatus"));
        // The matched blue invoice 302 is marked occupied ("1"), and one relation is written per
        // match bill.
        assertEquals("1", record(printed, "sim_vatinvoice", 302).get("occupystatus"));
        assertEquals(2, records(printed, "sim_matchbill_relation").size());
    }

    @Test
    void matchTaskRefusesARuleThatIgnoresTheInvoiceType() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "task", "NegativeBillMatchTask", task("402"));

        // Rule 402 ignores the invoice type, which the task refuses for billing application data
        // before anything is matched.
        assertEquals(false, map(map(printed.get("result")).get("data")).get("success"));
        assertEquals("开票申请单数据，不支持使用不按照发票种类匹配的匹配规则，请更换匹配规则。", map(map(printed.get("result")).get("data")).get("errMsg"));
        // No match bill is stored, and invoice 301 stays unoccupied ("0").
        assertEquals(null, records(printed, "sim_match_bill"));
        assertEquals("0", record(printed, "sim_vatinvoice", 301).get("occupystatus"));
    }

    @Test
    void negativeBillListMatchesTheChosenBills() throws Exception {
        // The list's steps choose bills and start the match, giving the same summary as the task.
        Map<String, Object> printed = Launcher.run("--data", DATA, "list", "sim_negative_bill", "{}", "examples/negative-match-list.steps");

        assertEquals("[共匹配2条，全部匹配1条，部分匹配1条，零匹配0条]", String.valueOf(map(printed.get("view")).get("successes")));
        assertEquals("1", record(printed, "sim_original_bill", 201).get("matchstatus"));
    }

    @Test
    void asyncTaskMatchesPendingRecordsAndPostsTheResult() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "task", "MatchBillAsyncTask");

        // Each captured post is an array whose second element is the body; it is parsed as JSON
        // here.
        Map<String, Object> posted = JSON.parseObject(CallbackServer.received().get(0)[1]);
        assertEquals("ERP-RET-001", posted.get("billNo"));
        assertEquals("1", posted.get("matchResult"));
        // Only one callback arrives, because record 502's callback target cannot be reached.
        assertEquals(1, CallbackServer.received().size());
        assertEquals("1", record(printed, "sim_billmatch_data", 501).get("callbackstatus"));
        Map<String, Object> unreachable = record(printed, "sim_billmatch_data", 502);
        // The unreachable callback is stored as status "2", with match result "0".
        assertEquals("2", unreachable.get("callbackstatus"));
        assertEquals("0", unreachable.get("matchresult"));
        // Record 503 ends with match status "3".
        assertEquals("3", record(printed, "sim_billmatch_data", 503).get("matchstatus"));
    }

    @Test
    void matchBillFormTakesTheChosenBlueLineAndSaves() throws Exception {
        // Form mode opens match bill 701, and the steps choose a blue invoice line and save.
        Map<String, Object> printed = Launcher.run("--data", BILL, "form", "sim_match_bill", "{\"pkId\":701}", "examples/match-bill.steps");

        Map<String, Object> matchBill = record(printed, "sim_match_bill", 701);
        assertEquals("1", matchBill.get("matchstatus"));
        assertEquals(-339, ((Number) matchBill.get("matchtotalamount")).intValue());
        @SuppressWarnings("unchecked")
        Map<String, Object> line = ((List<Map<String, Object>>) ((List<Map<String, Object>>) matchBill.get("sim_original_bill_item")).get(1).get("subentryentity")).get(0);
        // The row keeps the blue line's id 3031, with amount 50, tax 6.5 and quantity 1.
        assertEquals("3031 50 6.5 1", line.get("oriitemid") + " " + line.get("oriitemamount") + " " + line.get("oriitemtax") + " " + line.get("oriitemnum"));
        assertEquals("1", record(printed, "sim_vatinvoice", 303).get("occupystatus"));
        // Saving a full match also sets source bill 202 to match status "1".
        assertEquals("1", record(printed, "sim_original_bill", 202).get("matchstatus"));

        // two blue invoices chosen on one line: each new row keyed by its own id, both occupied
        Store.clear();
        printed = Launcher.run("--data", BILL, "form", "sim_match_bill", "{\"pkId\":701}", "examples/match-bill-two.steps");
        // Both chosen blue invoices, 305 and 303, end up occupied.
        assertEquals("1 1", record(printed, "sim_vatinvoice", 305).get("occupystatus") + " " + record(printed, "sim_vatinvoice", 303).get("occupystatus"));
        // the header totals follow the rows: 250 + 20 + 30, not the blue lines' full amounts
        matchBill = record(printed, "sim_match_bill", 701);
        // stripTrailingZeros makes the check independent of the stored scale: -300 before tax and
        // -339 with tax.
        assertEquals("-300 -339", new BigDecimal(matchBill.get("matchamount").toString()).stripTrailingZeros().toPlainString() + " "
                + new BigDecimal(matchBill.get("matchtotalamount").toString()).stripTrailingZeros().toPlainString());
    }

    @Test
    void matchTaskKeepsTheStoredRedConfirmConfigWhenTheRequestHasNone() throws Exception {
        // Data is loaded directly so that bill 701 can be edited before the task runs without
        // --data.
        Json.load(new String(Files.readAllBytes(Paths.get(BILL)), StandardCharsets.UTF_8));
        Json.load("{\"bdm_match_ori_inv_setting\": [{\"id\": 401, \"number\": \"RULE-01\", \"matchstandard\": \"1\", "
                + "\"headfield\": \"invoicetype,buyertaxno\", \"itemfield\": \"goodsname\"}],"
                + " \"bdm_match_redconfirm\": [{\"id\": 601, \"number\": \"RC-RULE-01\"}]}");
        // 701 is already partly matched to red confirmations by rule 601
        DynamicObject matchBill = Store.get("sim_match_bill", 701);
        // The bill is pointed at red confirmations with config 601, and its matched rows are
        // emptied so that the task matches it again.
        matchBill.set("matchtarget", "1");
        matchBill.set("matchconfig", Store.get("bdm_match_redconfirm", 601));
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            item.getDynamicObjectCollection("subentryentity").clear();
        }
        Store.save(new DynamicObject[]{matchBill});

        // The request gives a match rule but no red confirm config.
        Map<String, Object> printed = Launcher.run("task", "NegativeBillMatchTask", "{\"request\":{\"pks\":[202],\"orgid\":100,\"matchrule\":401}}");

        Map<String, Object> config = map(record(printed, "sim_match_bill", 701).get("matchconfig"));
        // The task keeps the bill's stored config 601; a null config gives null and fails the
        // comparison.
        assertEquals("601", config == null ? null : String.valueOf(config.get("id")));
    }

    @Test
    void matchBillFormRefusesABlueInvoiceOccupiedByAnotherBatch() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", BILL, "form", "sim_match_bill", "{\"pkId\":701}", "examples/match-bill-occupied.steps");

        // Choosing a blue invoice that another match batch holds is refused with this error.
        assertEquals("[当前蓝票已被其他匹配批次占用，请选择未被占用、或本批次匹配到但未下推红字确认单的蓝票。]", String.valueOf(map(printed.get("view")).get("errors")));
    }

    @Test
    void revokeReturnsBillsAndInvoicesToTheirEarlierState() throws Exception {
        // Op mode runs cancel_match on bills 201 and 202 together.
        Map<String, Object> printed = Launcher.run("--data", BILL, "op", "sim_original_bill", "cancel_match", "201", "202");

        // Bill 201 is refused as an unprocessed negative bill, while bill 202 is still revoked.
        assertEquals("[未处理的负数开票申请单不支持取消匹配。]", String.valueOf(map(printed.get("result")).get("errors")));
        assertTrue(records(printed, "sim_match_bill").isEmpty());
        assertTrue(records(printed, "sim_matchbill_relation").isEmpty());
        Map<String, Object> bill = record(printed, "sim_original_bill", 202);
        // Bill 202 returns to match status "0" and comprehensive status "01", and invoice 301 is
        // released.
        assertEquals("0 01", bill.get("matchstatus") + " " + bill.get("comprehensivestatus"));
        assertEquals("0", record(printed, "sim_vatinvoice", 301).get("occupystatus"));
        // Each line's remaining valid amount is restored: -282.5 and -56.5.
        assertEquals("[-282.5, -56.5]", String.valueOf(((List<?>) bill.get("sim_original_bill_item")).stream()
                .map(item -> map(item).get("remainvalidamount")).collect(Collectors.toList())));
    }
}
