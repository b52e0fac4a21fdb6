/*
 * Drives the original bill form through the launcher with step scripts, then checks what the view
 * shows and what the store holds. The tests cover derived line amounts and totals, goods chosen
 * through a lookup, issuing with or without a device, and red bills limited by what remains
 * reversible. They also cover refusals of closed, temporarily saved or mismatched bills. form()
 * reloads the example JSON on every run, and each test starts from a cleared store.
 */
package kd.imc.sim.formplugin.bill.originalbill;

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
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.common.helper.IssueServiceHelper;

/**
 * The original bill on its form (sim_original_bill), the device choice and the red confirmation
 * choice, run from the launcher on examples/original-bill-form.json and red-confirm-choose.json.
 */
@SuppressWarnings("unchecked")
class InvoiceOriginalFormPluginTest {

    private static final String DATA = "examples/original-bill-form.json";

    /**
     * Resetting both the store and IssueServiceHelper before every test keeps saved records and
     * issue state from one test out of the next.
     */
    @BeforeEach
    void emptyStore() {
        Store.clear();
        IssueServiceHelper.reset();
    }

    /** Opens the form on the example records, after the change to a stored bill, and plays the steps. */
    private static Map<String, Object> form(String params, String steps, long id, Consumer<DynamicObject> change) throws Exception {
        // The example records are loaded before the change is applied, so change edits the stored
        // bill with the given id.
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        // With a null change the id is ignored, and the tests pass 0 in that case.
        if (change != null) {
            DynamicObject bill = Store.get("sim_original_bill", id);
            change.accept(bill);
            Store.save(new DynamicObject[]{bill});
        }
        // The steps are written to a temporary file because the launcher takes them as a file
        // path.
        Path file = Files.createTempFile("steps", ".txt");
        Files.write(file, steps.getBytes(StandardCharsets.UTF_8));
        return (Map<String, Object>) Launcher.run("form", "sim_original_bill", params, file.toString()).get("view");
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> data(Map<String, Object> view) {
        return (Map<String, Object>) view.get("data");
    }

    private static List<Map<String, Object>> items(Map<String, Object> view) {
        return (List<Map<String, Object>>) data(view).get("sim_original_bill_item");
    }

    private static Map<String, Object> child(Map<String, Object> view, String formId) {
        return ((List<Map<String, Object>>) view.get("forms")).stream().filter(f -> formId.equals(f.get("formId"))).findFirst()
                .orElseThrow(AssertionError::new);
    }

    private static void assertAmount(String expected, Object actual) {
        // Amounts are compared with compareTo, so 130 and 130.00 count as equal whatever scale is
        // stored.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " != " + actual);
    }

    @Test
    void newBillDerivesLineAmountsAndTotalsAndSaves() throws Exception {
        Map<String, Object> view = form("{}", read("examples/original-bill-new.steps"), 0, null);

        // The only tip is the phone-format message, yet buyerphone still reads 13800138000 in the
        // view.
        assertEquals(Collections.singletonList("购方电话格式不正确，请输入手机号或固定电话"), view.get("tips"));
        assertEquals("026 13800138000", data(view).get("invoicetype") + " " + data(view).get("buyerphone"));
        assertEquals("上海星河贸易有限公司", data(view).get("salername"));
        List<Map<String, Object>> items = items(view);
        assertEquals(2, items.size());
        // Worked totals: line one is 1000 plus tax 130; line two is 159 with tax, which is 150 (2
        // × 75) plus tax 9. Amounts 1000 + 150 = 1150, taxes 130 + 9 = 139, total 1150 + 139 =
        // 1289.
        assertAmount("1000", items.get(0).get("amount"));
        assertAmount("130", items.get(0).get("tax"));
        assertAmount("75", items.get(1).get("unitprice"));
        assertAmount("159", items.get(1).get("taxamount"));
        assertAmount("1150", data(view).get("invoiceamount"));
        assertAmount("139", data(view).get("totaltax"));
        assertAmount("1289", data(view).get("totalamount"));
        // Only bills numbered with the KPSQ prefix are counted, so the example bills already in
        // the store do not affect the count.
        assertEquals(1, Store.find("sim_original_bill", null).stream().filter(b -> b.getString("billno").startsWith("KPSQ")).count());
    }

    @Test
    void goodsChosenThroughTheLinesF7FillsTheLine() throws Exception {
        Map<String, Object> item = items(form("{}", read("examples/original-bill-goods.steps"), 0, null)).get(0);

        assertEquals("办公桌 DK-120 张 1060201040000000000 家具 0.13", item.get("goodsname") + " " + item.get("specification") + " "
                + item.get("unit") + " " + item.get("goodscode") + " " + item.get("goodssimplename") + " " + item.get("taxrate"));
        assertAmount("400", item.get("amount"));
    }

    @Test
    void savedBillPreviewsAndIssuesOnTheChosenDevice() throws Exception {
        Map<String, Object> view = form("{\"pkId\":201,\"status\":\"EDIT\"}", read("examples/original-bill-issue.steps"), 0, null);

        assertEquals("preview", ((Map<String, Object>) child(view, "sim_bill_process").get("customParams")).get("step"));
        // The device dialog first reports that no device is chosen; the steps then go on to issue.
        assertEquals(Collections.singletonList("请选择开票设备"), child(view, "sim_select_device").get("errors"));
        DynamicObject invoice = Store.find("sim_vatinvoice", null).get(0);
        assertEquals("661234567890", invoice.getString("invoicecode"));
        assertEquals("00000001", invoice.getString("invoiceno"));
        assertAmount("332", invoice.get("totalamount"));
        assertEquals("2", data(view).get("validstate"));
        assertEquals("00000001", data(view).get("invoiceno"));
    }

    @Test
    void issuedInvoiceIsReversedByRedBillsUpToWhatIsLeft() throws Exception {
        form("{\"pkId\":201,\"status\":\"EDIT\"}", read("examples/original-bill-issue.steps"), 0, null);
        DynamicObject blue = Store.find("sim_vatinvoice", null).get(0);
        // Right after issuing, the remaining reversible amount 300 and tax 32 add up to the
        // invoice total of 332.
        assertAmount("300", blue.get("remainredamount"));
        assertAmount("32", blue.get("canredtaxamount"));
        assertAmount("26", blue.getDynamicObjectCollection("items").get(0).get("itemremainredtax"));

        // Red bill 204 is saved, audited and issued; bill 205 is then refused because only 100 is
        // left to reverse.
        Map<String, Object> saved = Launcher.run("--data", "examples/red-bill-201.json", "op", "sim_original_bill", "redsave", "204");
        Launcher.run("op", "sim_original_bill", "audit", "204");
        Launcher.run("form", "sim_original_bill", "{\"pkId\":204,\"status\":\"EDIT\"}", "examples/original-bill-red-issue.steps");
        Map<String, Object> refused = Launcher.run("op", "sim_original_bill", "redsave", "205");

        assertEquals(true, ((Map<String, Object>) saved.get("result")).get("success"));
        blue = Store.get("sim_vatinvoice", (Long) blue.getPkValue());
        // Bill 204 reversed 200 of the 300 and 26 of the 32 tax; 26 is all of line one's tax, so
        // line one has nothing left.
        assertAmount("100", blue.get("remainredamount"));
        assertAmount("6", blue.get("canredtaxamount"));
        assertAmount("0", blue.getDynamicObjectCollection("items").get(0).get("itemremainredamount"));
        assertEquals("剩余可红冲金额必须大于拟开红票金额,对应蓝票剩余可红冲金额为：100.00", ((Map<String, Object>) refused.get("result")).get("message"));
    }

    @Test
    void allElectronicBillIssuesWithoutADevice() throws Exception {
        // Bill 202 is issued without a device: the choice hides jqbh and returns an account
        // instead, and the issued number has 20 characters.
        Map<String, Object> view = form("{\"pkId\":202,\"status\":\"EDIT\"}", read("examples/original-bill-issue-alle.steps"), 0, null);

        Map<String, Object> choice = child(view, "sim_select_device");
        assertEquals(false, ((Map<String, Object>) choice.get("visible")).get("jqbh"));
        assertEquals("13800138000", ((Map<String, Object>) choice.get("returnData")).get("account"));
        assertEquals(20, String.valueOf(data(view).get("invoiceno")).length());
    }

    @Test
    void closedBillRefusesPreview() throws Exception {
        Map<String, Object> view = form("{\"pkId\":203,\"status\":\"EDIT\"}", read("examples/original-bill-close.steps"), 0, null);

        // With closestatus 1 on bill 203, preview is refused and no child form is opened.
        assertEquals(Collections.singletonList("单据已关闭不能执行该操作"), view.get("errors"));
        assertEquals("1", Store.get("sim_original_bill", 203L).getString("closestatus"));
        assertTrue(!view.containsKey("forms"));
    }

    @Test
    void chosenRedConfirmationsGoBackToTheOpener() throws Exception {
        Map<String, Object> view = (Map<String, Object>) Launcher.run("--data", "examples/red-confirm-choose.json", "form",
                "sim_redconfirmbill_choose", "{\"salertaxno\":\"91310000MA1FL0XX1A\",\"buyertaxno\":\"91440300MA5G0YYY2B\","
                        + "\"infocode\":[\"RC-502\"],\"org\":100000}", "examples/red-confirm-choose.steps").get("view");

        // Only RC-501 is returned, although the params also name RC-502.
        assertEquals(Collections.singletonList("RC-501"), view.get("returnData"));
        assertEquals(true, view.get("closed"));
    }

    @Test
    void taxIncludedPriceSplitsTaxOutOfTheAmount() throws Exception {
        // With hsbz 1 the price includes tax: 2 × 113 = 226, tax 226 / 1.13 × 0.13 = 26, amount
        // 226 − 26 = 200, and unit price 200 / 2 = 100.
        Map<String, Object> view = form("{}", "set hsbz 1\nitem advcontoolbarap addrow\nsetrow 0 taxrate 0.13\nsetrow 0 num 2\n"
                + "setrow 0 taxunitprice 113\n", 0, null);

        Map<String, Object> item = items(view).get(0);
        assertAmount("226", item.get("taxamount"));
        assertAmount("26", item.get("tax"));
        assertAmount("200", item.get("amount"));
        assertAmount("100", item.get("unitprice"));
    }

    @Test
    void badMailAndUnselectedDeleteAreRefused() throws Exception {
        // Two problems in one run: the second address in the mail list fails and the field is
        // cleared, and deleting with no row selected is refused.
        Map<String, Object> view = form("{}", "set buyeremail a@b.cn;not-a-mail\nitem advcontoolbarap itemdel\n", 0, null);

        assertEquals(java.util.Arrays.asList("购方邮箱not-a-mail格式不正确", "请选择要删除的商品行"), view.get("tips"));
        assertEquals("", data(view).get("buyeremail"));
    }

    @Test
    void temporarilySavedBillIsNotIssued() throws Exception {
        // billstatus A is stored on bill 201 before the form opens, so one-click issuing is
        // refused and no child form opens.
        Map<String, Object> view = form("{\"pkId\":201,\"status\":\"EDIT\"}", "item toolbarap openinvoice\n", 201,
                bill -> bill.set("billstatus", "A"));

        assertEquals(Collections.singletonList("单据编号(OB-301)的单据审批状态为暂存,不允许一键开票"), view.get("tips"));
        assertTrue(!view.containsKey("forms"));
    }

    @Test
    void issueServerRefusesTotalsThatDoNotMatchTheLines() throws Exception {
        // The total is set to 450 so that it no longer matches the lines, and the refusal leaves
        // no invoice in the store.
        Map<String, Object> view = form("{\"pkId\":202,\"status\":\"EDIT\"}", read("examples/original-bill-issue-alle.steps"), 202,
                bill -> bill.set("totalamount", new BigDecimal("450")));

        assertEquals(Collections.singletonList("单据OB-302开票失败：发票明细与合计金额不一致"), view.get("errors"));
        assertTrue(Store.find("sim_vatinvoice", null).isEmpty());
    }

    @Test
    void redBillTakesTheChosenConfirmationUnlessAnInvoiceUsedIt() throws Exception {
        // The first run takes RC-501 and fills the blue number, the reason and a total of -226
        // from it.
        Map<String, Object> view = (Map<String, Object>) Launcher.run("--data", "examples/red-confirm-choose.json", "form",
                "sim_original_bill", "{}", "examples/red-bill-confirm.steps").get("view");

        assertEquals("RC-501", data(view).get("infocode"));
        assertEquals("24310000000000001234", data(view).get("blueinvoiceno"));
        assertEquals("1", data(view).get("redreason"));
        assertEquals("2", items(view).get(0).get("rowtype"));
        assertAmount("-226", data(view).get("totalamount"));

        DynamicObject invoice = Store.newObject("sim_vatinvoice");
        invoice.set("infocode", "RC-501");
        Store.save(new DynamicObject[]{invoice});
        // After an invoice holding RC-501 is saved, the same steps are refused and infocode stays
        // empty.
        view = (Map<String, Object>) Launcher.run("form", "sim_original_bill", "{}", "examples/red-bill-confirm.steps").get("view");
        assertEquals(Collections.singletonList("红字确认单RC-501已开具红字发票"), view.get("errors"));
        assertEquals(null, data(view).get("infocode"));
    }

    @Test
    void newBillNumberFollowsTheHighestStoredOneAfterADeletion() throws Exception {
        // The prefix uses today's date, so the stored bill counts as one of today's bills.
        String prefix = "KPSQ" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // bill 0001 of today was deleted; 0002 is still stored
        Map<String, Object> view = form("{}", "", 201, bill -> bill.set("billno", prefix + "0002"));

        // The next number is the highest stored suffix plus one: 0002 + 1 = 0003.
        assertEquals(prefix + "0003", data(view).get("billno"));
    }
}
