/*
 * Runs the save, submit, closebill and redsave operations of sim_original_bill through Launcher
 * "op" mode. The tests check the printed result: the "result" map (success, message, errors) and
 * the "store" dump of records. Some tests call the launcher twice; only the first passes --data,
 * and the second works on the Store the first left behind. Refusal tests use run(), which loads
 * the data with Json.load, changes and saves one bill, then starts the operation without --data.
 * The Store, the EasServer stub and the closing-status cache keys are reset before each test.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EasServer;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * Save, submit, close and red save of original bills, run from the launcher on examples/bill-operations.json.
 */
class OriginalBillOperationsTest {

    private static final String DATA = "examples/bill-operations.json";

    @BeforeEach
    void emptyStore() {
        Store.clear();
        // EasServer remembers the bills it closed; resetting it makes closed() list only this
        // test's bills.
        EasServer.reset();
        // a refused close leaves its bills marked as being closed for 60 seconds
        for (int no = 207; no <= 210; no++) {
            // Keys are "closestatus" plus the bill number. OB-207 to OB-210 are the bills with ids
            // 47 to 50 used by the close tests, so a refusal in one test cannot block a close in
            // the next.
            CacheHelper.remove("closestatusOB-" + no);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bill(Map<String, Object> printed, long id) {
        List<Map<String, Object>> records = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_original_bill");
        // IDs are compared through Number.longValue because the printed JSON may hold them as
        // Integer or Long. A missing id fails the test with an AssertionError.
        return records.stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElseThrow(AssertionError::new);
    }

    @SuppressWarnings("unchecked")
    private static Object result(Map<String, Object> printed, String key) {
        return ((Map<String, Object>) printed.get("result")).get(key);
    }

    /** Runs the operation on the example records after the change to one of them. */
    private static Map<String, Object> run(long id, Consumer<DynamicObject> change, String operation, String... ids) throws Exception {
        // The data must be loaded before Store.get, otherwise the bill to change would not be in
        // the Store.
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject bill = Store.get("sim_original_bill", id);
        change.accept(bill);
        Store.save(new DynamicObject[]{bill});
        // Builds "op", the entity, the operation and then the ids, with no --data. The launcher
        // therefore runs on the just-changed Store; e.g. run(41, c, "submit", "41") passes op
        // sim_original_bill submit 41.
        String[] args = new String[ids.length + 3];
        args[0] = "op";
        args[1] = "sim_original_bill";
        args[2] = operation;
        System.arraycopy(ids, 0, args, 3, ids.length);
        return Launcher.run(args);
    }

    /**
     * Runs the operation on the changed bill alone, requires it to fail and returns its message.
     * An empty lambda keeps the example bill unchanged.
     */
    private static String refusal(long id, Consumer<DynamicObject> change, String operation) throws Exception {
        Map<String, Object> printed = run(id, change, operation, String.valueOf(id));
        assertEquals(false, result(printed, "success"));
        return (String) result(printed, "message");
    }

    @Test
    void saveChecksBillsAndDerivesTaxRateItemCountAndPhone() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_original_bill", "save", "41", "42");

        assertEquals(true, result(printed, "success"));
        assertEquals("0.13", bill(printed, 41).get("billtaxrate"));
        assertEquals(2, bill(printed, 41).get("itemcount"));
        assertNull(bill(printed, 42).get("billtaxrate"));
        assertEquals("13800138000", bill(printed, 42).get("buyerphone"));
    }

    @Test
    void submitMovesCheckedBillsToSubmitted() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_original_bill", "submit", "41", "42");

        assertEquals(true, result(printed, "success"));
        assertEquals("B", bill(printed, 42).get("billstatus"));
        assertEquals("12", bill(printed, 42).get("comprehensivestatus"));
    }

    @Test
    void closeTakesTheReceivablesPathOrTheEasCall() throws Exception {
        Map<String, Object> ar = Launcher.run("--data", DATA, "op", "sim_original_bill", "closebill", "47", "48");
        // No --data here, so the Store from the previous run is reused. Bill 49 takes the EAS
        // path, which records OB-209 in EasServer.
        Map<String, Object> eas = Launcher.run("op", "sim_original_bill", "closebill", "49");

        assertEquals("1", bill(ar, 48).get("closestatus"));
        assertEquals("1", bill(eas, 49).get("closestatus"));
        assertEquals("[OB-209]", EasServer.closed().toString());
    }

    @Test
    void redSaveChecksTheBlueInvoiceAndRefusesAnUnknownOne() throws Exception {
        Map<String, Object> saved = Launcher.run("--data", DATA, "op", "sim_original_bill", "redsave", "45");
        // Again reuses the Store; bill 46 names a blue invoice that the data does not hold.
        Map<String, Object> refused = Launcher.run("op", "sim_original_bill", "redsave", "46");

        assertEquals("031001900111", bill(saved, 45).get("blueinvoicecode"));
        assertEquals("单据OB-206的蓝票87654321不存在", result(refused, "message"));
    }

    @Test
    void saveRefusesBillsWithMistakes() throws Exception {
        // Bill 43 is refused by the tax check without any change.
        assertEquals("单据OB-203第1行税额与金额×税率相差超过0.06", refusal(43, b -> { }, "save"));
        assertEquals("单据:OB-201购方名称不能为空", refusal(41, b -> b.set("buyername", " "), "save"));
        assertEquals("购方手机号和邮箱不能同时为空", refusal(41, b -> b.set("buyeremail", ""), "save"));
        // Only the header total is changed to 340, so the header no longer matches the detail
        // sums, and the message reports the header's figures.
        assertEquals("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改！单据价税合计340.00元，税额39.00元，不含税金额300.00元",
                refusal(41, b -> b.set("totalamount", 340), "save"));
        // Setting the second line's quantity to 5 makes quantity × price differ from its amount by
        // more than 0.01.
        assertEquals("单据OB-201第2行数量×单价与金额相差超过0.01",
                refusal(41, b -> b.getDynamicObjectCollection("sim_original_bill_item").get(1).set("num", 5), "save"));
    }

    @Test
    void saveAndSubmitRefuseMoreBillsThanTheirLimits() throws Exception {
        // The limits are loaded before the --data run, and the refusals show they stay in effect
        // after the bills are loaded.
        Json.load("{\"imc_config\": [{\"type\": \"sim_original_bill\", \"key\": \"save_limit\", \"value\": \"1\"},"
                + "{\"type\": \"sim_original_bill\", \"key\": \"sub_limit\", \"value\": \"1\"}]}");
        Map<String, Object> save = Launcher.run("--data", DATA, "op", "sim_original_bill", "save", "41", "42");
        Map<String, Object> submit = Launcher.run("op", "sim_original_bill", "submit", "41", "42");

        assertEquals("批量保存申请单数量不能超过1个", result(save, "message"));
        assertEquals("批量提交申请单数量不能超过1个", result(submit, "message"));
    }

    @Test
    void submitRefusesUncheckedSellersBadRatesAndBillsNotSaved() throws Exception {
        assertEquals("单据OB-204的销方税号91110000MA0000000X不是已维护的开票企业", refusal(44, b -> { }, "submit"));
        assertEquals("单据OB-201第1行税率0.12不是有效的增值税税率",
                refusal(41, b -> b.getDynamicObjectCollection("sim_original_bill_item").get(0).set("taxrate", "0.12"), "submit"));
        // A bill already in status B yields an entry in errors rather than the message. Its
        // comprehensivestatus stays "11".
        Map<String, Object> printed = run(41, b -> b.set("billstatus", "B"), "submit", "41");
        assertEquals("[单据OB-201不是暂存状态，不能提交]", result(printed, "errors").toString());
        assertEquals("11", bill(printed, 41).get("comprehensivestatus"));
    }

    @Test
    void closeRefusesOpenInvoicesClosedBillsOtherSourcesAndEasRefusals() throws Exception {
        assertEquals("所选单据存在发票未被红冲或者作废的发票，请检查", refusal(50, b -> { }, "closebill"));
        assertEquals("单据:OB-207已关闭，请重新选择", refusal(47, b -> b.set("closestatus", "1"), "closebill"));
        assertEquals("非应收或者EAS来源的单据不能关闭", refusal(48, b -> b.set("systemsource", "ERP"), "closebill"));
        // The first close of bill 49 succeeds and EasServer remembers OB-209. Resetting
        // closestatus to "0" locally does not change that, so the second close is refused by the
        // EAS side.
        Launcher.run("op", "sim_original_bill", "closebill", "49");
        assertEquals("关闭失败，异常信息[eas单据关闭失败]单据OB-209在EAS中已关闭", refusal(49, b -> b.set("closestatus", "0"), "closebill"));
    }

    @Test
    void redSaveRefusesMoreThanTheBlueInvoiceAllowsAndMissingReasons() throws Exception {
        // The red bill's surplus of -1200 is larger than the blue invoice's 1000.00 left to
        // reverse.
        assertEquals("剩余可红冲金额必须大于拟开红票金额,对应蓝票剩余可红冲金额为：1000.00", refusal(45, b -> b.set("surplusamount", -1200), "redsave"));
        assertEquals("单据:OB-205红字普票的冲红原因不能为空", refusal(45, b -> b.set("redreason", ""), "redsave"));
        assertEquals("单据OB-205的购销方税号与蓝票12345678不一致", refusal(45, b -> b.set("buyertaxno", "91440300MA5G0ZZZ3C"), "redsave"));
    }

    @Test
    void redSaveLooksForTheBlueInvoiceInTheBillsOwnOrg() throws Exception {
        // Moving both the bill and blue invoice 31 to org 200000 still gives the amount refusal,
        // not a missing-invoice one, so the blue invoice is found in the bill's own org. The
        // invoice is saved inside the change, before run() saves the bill.
        assertEquals("剩余可红冲金额必须大于拟开红票金额,对应蓝票剩余可红冲金额为：1000.00", refusal(45, b -> {
            b.set("orgid", 200000L);
            b.set("surplusamount", -1200);
            DynamicObject blue = Store.get("sim_vatinvoice", 31L);
            blue.set("orgid", 200000L);
            Store.save(new DynamicObject[]{blue});
        }, "redsave"));
    }
}
