/*
 * Runs red confirmation bill operations through the launcher's "op" mode and checks the printed
 * result and store dump. The operations are save, upload, batch and single revoke, the red issue
 * check and rollback. record() finds one stored record by entity and id, while result() and
 * errors() read the operation result. Most tests pass the data file with "--data". Tests that must
 * change a bill first load the data themselves, save the edit and then run without it.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.MailServer;
import kd.bos.host.Store;

/**
 * Save, upload, the batch checks, revoke, red issue check and rollback of red confirmation bills,
 * run from the launcher on the README's example records.
 */
class RedConfirmBillOperationsTest {

    /**
     * Example records that the operations run on.
     */
    private static final String DATA = "examples/red-confirm-bills.json";

    @BeforeEach
    void emptyStore() {
        // Only the store is cleared; each test then loads the data, either through "--data" or
        // with Json.load.
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> record(Map<String, Object> printed, String entity, long id) {
        // Reads the store dump from the printed map, not from Store itself.
        List<Map<String, Object>> records = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity);
        // Ids are compared as long because numbers in the dump may come back as Integer or Long;
        // returns null when no record has the id, which rollback tests use to check deletion.
        return records.stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }

    private static Object errors(Map<String, Object> printed) {
        return result(printed).get("errors");
    }

    @Test
    void saveChecksAmountsAgainstTheBlueInvoice() throws Exception {
        // Bills 1 and 3 save, while bill 2 fails both the line amount check and the tax check
        // against its blue invoice.
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "save", "1", "2", "3");

        assertEquals("[1, 3]", result(printed).get("successPkIds").toString());
        assertTrue(errors(printed).toString().contains("单据编号为:RC-002的红字确认单，原蓝票代码，原蓝票号码24332000000000000003，第1行明细的不含税金额1200.00超过原蓝票的不含税金额1000.00"));
        assertTrue(errors(printed).toString().contains("单据编号[RC-002]，原蓝票号码[24332000000000000003]的红字确认单，税额超过原蓝票的税额"));
        // clear_blank is on: names trimmed; the tax-inclusive unit price filled in
        assertEquals("广州丙公司", record(printed, "sim_red_confirm_bill", 1).get("buyername"));
        // Item unit prices are compared with compareTo so 11.3 and 11.30 count as equal.
        assertEquals(0, new BigDecimal("11.3").compareTo(new BigDecimal(((List<Map<String, Object>>) record(printed, "sim_red_confirm_bill", 1)
                .get("items")).get(0).get("taxunitprice").toString())));
    }

    @Test
    void saveRefusesALineWithoutNameOrWithWrongSums() throws Exception {
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject bill = Store.get("sim_red_confirm_bill", 3);
        // The goods name is set to one that the save check treats as having no name.
        bill.getDynamicObjectCollection("items").get(0).set("goodsname", "*服务*");
        // The tax is changed while amount and total stay the same, so the line's amount plus tax
        // no longer equals its tax-inclusive amount.
        bill.getDynamicObjectCollection("items").get(0).set("taxamount", new BigDecimal("-560"));
        Store.save(new DynamicObject[]{bill});

        Map<String, Object> printed = Launcher.run("op", "sim_red_confirm_bill", "save", "3");

        assertEquals(false, result(printed).get("success"));
        assertTrue(errors(printed).toString().contains("单据编号[RC-003]，原蓝票号码[24312000000000000002]第1行明细商品名称不能为空"));
        assertTrue(errors(printed).toString().contains("单据编号[RC-003]，原蓝票号码[24312000000000000002]第1行明细金额+税额不等于含税金额"));
    }

    @Test
    void uploadGetsNumberAndStatusFromTheTaxPlatformAndMailsTheSettingsAddresses() throws Exception {
        int mails = MailServer.sent().size();
        // Uploads bills 1 and 3; the mail count is taken first because MailServer keeps mails from
        // earlier tests.
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "btn_submit", "1", "3");

        Map<String, Object> seller = record(printed, "sim_red_confirm_bill", 1);
        assertEquals("1", seller.get("uploadstatus"));
        assertEquals("02", seller.get("confirmstatus"));
        // The number given by the tax platform has 20 characters.
        assertEquals(20, seller.get("number").toString().length());
        // the direct (lqpt) channel, a buyer without tax number: no confirmation needed
        assertEquals("01", record(printed, "sim_red_confirm_bill", 3).get("confirmstatus"));
        assertEquals(mails + 2, MailServer.sent().size());
        assertEquals("[finance@example.com, tax@example.com]", MailServer.sent().subList(mails, mails + 2).stream()
                .map(m -> m.get("to")).sorted().collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(MailServer.sent().get(mails).get("body").contains(seller.get("number") + ",杭州甲公司"));
    }

    @Test
    void uploadRefusedByTheTaxPlatformKeepsTheReason() throws Exception {
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject bill = Store.get("sim_red_confirm_bill", 1);
        // A positive amount of 600, which the platform refuses.
        bill.set("invoiceamount", new BigDecimal("600"));
        Store.save(new DynamicObject[]{bill});

        Map<String, Object> printed = Launcher.run("op", "sim_red_confirm_bill", "btn_submit", "1");

        assertEquals("[流水号RC-001上传失败，红字冲销金额必须小于0]", errors(printed).toString());
        // A refused upload leaves upload status "2" and keeps the platform's reason in failreason.
        assertEquals("2", record(printed, "sim_red_confirm_bill", 1).get("uploadstatus"));
        assertEquals("红字冲销金额必须小于0", record(printed, "sim_red_confirm_bill", 1).get("failreason"));
    }

    @Test
    void batchRevokeRefusesTheSideThatMayNotRevoke() throws Exception {
        // The org parameter makes org 101 the acting organisation for the batch.
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "batch_revoke", "4", "5", "org=101");

        // Bill 4 is revoked; bill 5 gets the side-based refusal and also the message about needing
        // a non-empty, consistent confirm status.
        assertEquals("[4]", result(printed).get("successPkIds").toString());
        assertEquals("[红字确认单【20240501000000000092】状态为【购方录入待销方确认】,本企业为【销方】,不可【撤销】。, "
                + "请选择【确认状态】不为空且一致的红字确认单进行【撤销】操作。]", errors(printed).toString());
        assertTrue(result(printed).get("message").toString().contains("\"taxNo\":\"91330100MA2AAAAA1X\""));
    }

    @Test
    void revokeSetsTheTaxPlatformsStatus() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "btn_revoke", "4");

        // Revoking bill 4 sets "08" on both the bill and platform record 91, and platform record
        // 92 keeps "03".
        assertEquals("08", record(printed, "sim_red_confirm_bill", 4).get("confirmstatus"));
        assertEquals("08", record(printed, "taxplatform_redconfirm", 91).get("confirmStatus"));
        assertEquals("03", record(printed, "taxplatform_redconfirm", 92).get("confirmStatus"));
    }

    @Test
    void revokeOfAnAlreadyRevokedBillFailsWithThePlatformsReason() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "btn_revoke", "6");

        assertEquals("[流水号RC-006撤销失败，红字确认单[uuid-93]不存在]", errors(printed).toString());
        // The bill is already in state "08" and keeps it after the platform's refusal.
        assertEquals("08", record(printed, "sim_red_confirm_bill", 6).get("confirmstatus"));
    }

    @Test
    void redIssueCheckRefusesAnOrgOfAnotherTaxNumber() throws Exception {
        // Org 102 is refused because of its tax number; the same bill with org 101 passes and
        // returns that tax number and org in its message.
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "btn_red", "4", "org=102");
        assertEquals("[组织关联税号与该红字确认单税号不一致，不能进行红冲操作。]", errors(printed).toString());

        printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "btn_red", "4", "org=101");
        JSONObject message = JSONObject.parseObject(result(printed).get("message").toString());
        assertEquals("91330100MA2AAAAA1X", message.getString("taxNo"));
        assertEquals("101", message.getString("org"));
    }

    @Test
    void rollbackDeletesAnUnsentBillAndRestoresTheOriginalBill() throws Exception {
        // Rolling back bills 6 and 7 deletes 7, sets original bill 61 back to status "01" with an
        // empty infocode, and leaves no bill-invoice relations.
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "rollback", "6", "7");

        assertEquals(true, result(printed).get("success"));
        assertNull(record(printed, "sim_red_confirm_bill", 7));
        assertEquals("01", record(printed, "sim_original_bill", 61).get("comprehensivestatus"));
        assertEquals("", record(printed, "sim_original_bill", 61).get("infocode"));
        assertEquals(java.util.Collections.emptyList(), ((Map<?, ?>) printed.get("store")).get("sim_bill_inv_relation"));
    }

    @Test
    void rollbackOfABatchWithMixedSourcesRollsBackEachBill() throws Exception {
        // Bills from different sources in one batch are all rolled back, in the order given.
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "rollback", "6", "7", "1");

        assertEquals(true, result(printed).get("success"));
        assertEquals("[6, 7, 1]", result(printed).get("successPkIds").toString());
    }

    @Test
    void rollbackOfAFailedBillFindsItsValidCounterpartBehindAThousandOthers() throws Exception {
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject bill = Store.get("sim_red_confirm_bill", 7);
        // Bill 7 is marked as a failed upload, which sends its rollback through the platform
        // status lookup.
        bill.set("uploadstatus", "2");
        Store.save(new DynamicObject[]{bill});
        StringBuilder platform = new StringBuilder("{\"taxplatform_redconfirm\": [");
        // Builds 1001 platform records with ids 5000 to 6000; the first 1000 get blue invoice
        // numbers padded from i to seven digits, and only the last gets a different number; the
        // separator is "," except after the last, which closes the JSON.
        for (int i = 0; i <= 1000; i++) {
            platform.append(String.format("{\"id\": %d, \"salerTaxNo\": \"91330100MA2AAAAA1X\", \"originalInvoiceNo\": \"%s\", \"totalAmount\": -300.0,"
                    + " \"confirmStatus\": \"01\", \"applyDate\": \"2024-05-02 10:00:00\"}%s", 5000 + i,
                    i < 1000 ? String.format("2433200000001%07d", i) : "24332000000000000009", i < 1000 ? "," : "]}"));
        }
        Json.load(platform.toString());
        Map<String, Object> printed = Launcher.run("op", "sim_red_confirm_bill", "rollback", "7");

        // The rollback refuses because the matching platform record is in the entered state, and
        // bill 7 stays in the store.
        assertTrue(String.valueOf(result(printed)).contains("回退失败：税局查询红字确认单状态为已录入，请先更新红字确认单状态"));
        assertTrue(record(printed, "sim_red_confirm_bill", 7) != null);
    }

    @Test
    void rollbackRefusesAConfirmedBill() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_red_confirm_bill", "rollback", "8");

        // Bill 8 is refused with a message, and it stays in the store.
        assertEquals("红字确认单20240501000000000094为匹配蓝票生成且红字确认单状态为已录入不允许回退", result(printed).get("message"));
        assertTrue(record(printed, "sim_red_confirm_bill", 8) != null);
    }
}
