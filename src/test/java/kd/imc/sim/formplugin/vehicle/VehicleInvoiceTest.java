/*
 * Tests vehicle invoices through the launcher's op, list, form, batchimport and mq modes, and by
 * calling an import plug-in directly. errors() reloads the data, changes invoice 71 and runs the
 * issue operation on it. steps() writes an inline script to a temporary file, and store() finds a
 * printed record by id. Before each test only the issue records are reset. Tests that edit data
 * clear or reload the store themselves, and the rest load it with "--data".
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Vehicle invoices (sim_vatinvoice_vehicles): the issue operation's validator and the list, run
 * from the launcher on examples/vehicles.json.
 */
@SuppressWarnings("unchecked")
class VehicleInvoiceTest {

    /**
     * Example records; invoices 71 to 79 and device 921 used below come from here.
     */
    private static final String DATA = "examples/vehicles.json";

    @BeforeEach
    void emptyStore() {
        // Issue records are static, so they are reset to keep one test's issues out of the next.
        kd.imc.sim.IssueRecords.reset();
    }

    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }

    private static Map<String, Object> view(String... args) throws Exception {
        return (Map<String, Object>) Launcher.run(args).get("view");
    }

    /** The validator's messages for invoice 71 after the change. */
    private static List<String> errors(Consumer<DynamicObject> change) throws Exception {
        // Each call starts from a fresh copy of the data, so a change made for one check does not
        // carry into the next.
        Store.clear();
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject invoice = Store.get("sim_vatinvoice_vehicles", 71);
        change.accept(invoice);
        Store.save(new DynamicObject[]{invoice});
        // Runs the issue operation on invoice 71 alone and returns only its error messages.
        return (List<String>) result(Launcher.run("op", "sim_vatinvoice_vehicles", "openinvoice", "71")).get("errors");
    }

    private static Path steps(String text) throws Exception {
        // The launcher reads steps from a file, so inline scripts are written to a temporary one.
        Path file = Files.createTempFile("vehicle", ".steps");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void issueOperationRefusesTooManyMailsAndABadPhone() throws Exception {
        // Of invoices 71 to 74, two are refused, for too many mail addresses and for a bad phone;
        // 71 and 74 pass.
        Map<String, Object> result = result(Launcher.run("--data", DATA, "op", "sim_vatinvoice_vehicles", "openinvoice", "71", "72", "73", "74"));

        assertEquals(Arrays.asList("邮箱数量不能超过3个", "收票手机格式错误"), result.get("errors"));
        assertEquals("[71, 74]", result.get("successPkIds").toString());
    }

    @Test
    void validatorChecksAmountsDeviceAndFormats() throws Exception {
        // A tax of 19000 where the validator computes 19500 is reported with both values.
        assertEquals(Collections.singletonList("税额错误，实际税额19500.00,传入税额19000.00"), errors(v -> v.set("totaltax", 19000)));
        assertEquals(Collections.singletonList("税率不合法"), errors(v -> v.set("taxrate", "0.17")));
        assertEquals(Collections.singletonList("开票类型为蓝票时，合计金额不能小于0"),
                errors(v -> {
                    // Total and tax are both made negative so they stay consistent, and only the
                    // rule against a negative total on a blue invoice is reported.
                    v.set("totalamount", -169500);
                    v.set("totaltax", -19500);
                }));
        assertEquals(Collections.singletonList("邮箱格式错误"), errors(v -> v.set("buyeremail", "ap@lanhai")));
        // A name of a single space counts as empty.
        assertEquals(Collections.singletonList("厂牌型号不能为空"), errors(v -> v.set("brandmodel", " ")));
        assertEquals(Collections.singletonList("仅支持金税盘开具机动车销售统一发票。"), errors(v -> {
            // Invoice type "005" with version "1" and an unknown device gets only the message
            // saying which device type may issue this invoice.
            v.set("invoicetype", "005");
            v.set("version", "1");
            v.set("jqbh", "unknown");
            v.set("drawer", "张三");
        }));
    }

    @Test
    void listChecksRedInvalidAndPrintAndOpensTheirDialogs() throws Exception {
        // The list steps in examples/vehicle-list.steps trigger the red, invalid and print checks
        // and open their dialogs.
        Map<String, Object> view = view("--data", DATA, "list", "sim_vatinvoice_vehicles", "{}", "examples/vehicle-list.steps");

        assertEquals(Arrays.asList("数电票只能选择一张进行录入红字确认单！", "单据编号 VI-003 发票状态非正常，无法进行作废"), view.get("tips"));
        List<Map<String, Object>> forms = (List<Map<String, Object>>) view.get("forms");
        assertEquals("sim_labelape_print", forms.get(0).get("formId"));
        assertEquals("sim_vehicle_batch_red", forms.get(1).get("formId"));
        // only issued invoices are listed
        assertEquals(5, ((List<Object>) view.get("rows")).size());
    }

    @Test
    void printNeedsFollowingNumbersAndRedAPositiveInvoice() throws Exception {
        Store.clear();
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject invoice = Store.get("sim_vatinvoice_vehicles", 72);
        // Invoice 72 gets a number that does not follow 71's and issue type "1", so printing 71
        // with 72 and reversing 72 are both refused.
        invoice.set("invoiceno", "24312000000000000105");
        invoice.set("issuetype", "1");
        Store.save(new DynamicObject[]{invoice});
        Map<String, Object> view = view("list", "sim_vatinvoice_vehicles", "{}",
                steps("pick 71 72\nitem print print\npick 72\nitem red red\npick\nitem red red").toString());

        assertEquals(Arrays.asList("所选择的发票号码不是连续，请重新选择", "只能红冲正数发票！", "请选择要执行的数据"), view.get("tips"));
    }

    private static Map<String, Object> store(Map<String, Object> printed, String entity, long id) {
        // Same lookup as in the other tests: a record by id in the printed store dump, or null.
        List<Map<String, Object>> records = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity);
        return records.stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElse(null);
    }

    @Test
    void batchRedReversesPaperInvoicesAndReturnsTheRefusals() throws Exception {
        // The steps open the batch red dialog, whose returned refusals and totals text are read
        // from the first form.
        Map<String, Object> printed = Launcher.run("--data", DATA, "list", "sim_vatinvoice_vehicles", "{}", "examples/vehicle-batch-red.steps");
        Map<String, Object> dialog = ((List<Map<String, Object>>) ((Map<String, Object>) printed.get("view")).get("forms")).get(0);

        assertEquals(Collections.singletonList("单据编号 VI-006 红冲失败：销方税号不能为空"), dialog.get("returnData"));
        // the list's callback (VehicleInvoiceListCallBack) shows them
        assertEquals(Collections.singletonList("操作失败\n单据编号 VI-006 红冲失败：销方税号不能为空"),
                ((Map<String, Object>) printed.get("view")).get("messages"));
        assertEquals("总计： 开票份数2份，合计税额13000.00元，价税合计113000.00元", ((Map<String, Object>) dialog.get("texts")).get("allaccount"));
        // Invoice 75 is reversed to status "6", while refused invoice 76 keeps status "0".
        assertEquals("6", store(printed, "sim_vatinvoice_vehicles", 75).get("invoicestatus"));
        assertEquals("0", store(printed, "sim_vatinvoice_vehicles", 76).get("invoicestatus"));
        List<Map<String, Object>> red = ((List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_vatinvoice_vehicles"))
                .stream().filter(r -> "1".equals(r.get("issuetype"))).collect(java.util.stream.Collectors.toList());
        assertEquals(1, red.size());
        // Only one red invoice is created, carrying the source number with "-R", the negated total
        // and the blue invoice number.
        assertEquals("VI-005-R -56500 00000101", red.get(0).get("billno") + " " + red.get(0).get("totalamount") + " " + red.get(0).get("blueinvoiceno"));
    }

    @Test
    void batchIssueHandsTheInvoicesToTheQueueWithTheDefaultDevice() throws Exception {
        // Batch issue of invoices 77 and 78 with the default device.
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_vehicle_batch_issue", "{\"ids\":[77,78]}", "examples/vehicle-batch-issue.steps");

        assertEquals("success", ((Map<String, Object>) printed.get("view")).get("returnData"));
        // the queue's consumer issues them one by one, in order
        for (long id : new long[]{77, 78}) {
            Map<String, Object> invoice = store(printed, "sim_vatinvoice_vehicles", id);
            // id - 76 gives the last digit of each number, so 77 gets 00000001 and 78 gets
            // 00000002.
            assertEquals("0 661234567890 0000000" + (id - 76), invoice.get("issuestatus") + " " + invoice.get("jqbh") + " " + invoice.get("invoiceno"));
        }
        // The first queue message lists the two bill numbers in order, and the consumer answered
        // it with "ack".
        assertEquals(Arrays.asList("VI-007", "VI-008"), kd.bos.host.Queue.messages().get(0).get("message"));
        assertEquals("ack", kd.bos.host.Queue.messages().get(0).get("answer"));
    }

    @Test
    void batchIssueOfAllElectronicInvoicesNeedsAnAccount() throws Exception {
        // Invoice 79 is all-electronic; without an account the dialog gives an error and stays
        // open.
        Map<String, Object> view = view("--data", DATA, "form", "sim_vehicle_batch_issue", "{\"ids\":[79]}", "examples/vehicle-batch-issue.steps");

        assertEquals(Collections.singletonList("请选中一个数电账号"), view.get("errors"));
        assertEquals(false, view.get("closed"));
    }

    @Test
    void importFillsTheSellerAndStoresOnlyTheRowsThatPass() throws Exception {
        // Three rows fail; the log has four entries because row 5 is reported twice.
        Map<String, Object> printed = Launcher.run("--data", DATA, "batchimport", "sim_vatinvoice_vehicles", "examples/vehicle-import.xlsx");
        Map<String, Object> result = result(printed);

        assertEquals(3, result.get("failed"));
        assertEquals(Arrays.asList("第4行：该行单据编号在导入的excel中重复", "第5行：邮箱数量不能超过3个", "第5行：邮箱数量不能超过3个",
                "第6行：税额错误，实际税额10400.00,传入税额10000.00"), result.get("log"));
        // The first imported id is used to read back the stored row, with the seller fields filled
        // in.
        Map<String, Object> imported = store(printed, "sim_vatinvoice_vehicles", ((Number) ((List<Object>) result.get("ids")).get(0)).longValue());
        assertEquals("VI-101 83xdp 91310000MA1FL0XX1A 021-55556666 1001234567890 13800138000 5", String.join(" ", (String) imported.get("billno"),
                (String) imported.get("invoicetype"), (String) imported.get("salertaxno"), (String) imported.get("salerphone"),
                (String) imported.get("saleraccount"), (String) imported.get("account"), (String) imported.get("billsource")));
        assertEquals(Arrays.asList(new BigDecimal("100000"), new BigDecimal("13000"), new BigDecimal("113000")),
                Arrays.asList(imported.get("invoiceamount"), imported.get("totaltax"), imported.get("totalamount")));
    }

    @Test
    void importOfAPaperVehicleInvoiceNeedsAGoldenTaxDiskOfTheOrg() throws Exception {
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject device = Store.get("bdm_tax_equipment", 921);
        // Device 921 is set to type "3", after which all four rows fail and the first log entry
        // rejects the device for the org.
        device.set("equipmenttype", "3");
        Store.save(new DynamicObject[]{device});
        Map<String, Object> result = result(Launcher.run("batchimport", "sim_vatinvoice_vehicles", "examples/vehicle-import.xlsx"));

        assertEquals(4, result.get("failed"));
        assertEquals("第3行：设备编号661234567890不是当前组织的金税盘", ((List<Object>) result.get("log")).get(0));
    }

    /** An import by a new plug-in on this thread, as a pooled worker of the platform runs it. */
    private static ImportLogger importOnThisThread(String row) {
        // Takes the first plug-in registered for batch import of vehicle invoices, as a new
        // instance each call.
        BatchImportPlugin plugin = (BatchImportPlugin) Registry.create("batchimport", "sim_vatinvoice_vehicles").get(0);
        plugin.initialize("sim_vatinvoice_vehicles", Collections.singletonMap("importtype", "new"));
        ImportLogger logger = new ImportLogger();
        // The row is passed as row 2 with import type "new".
        plugin.importData(new java.util.ArrayList<>(Collections.singletonList(new ImportBillData(JSONObject.parseObject(row), 2))), logger);
        return logger;
    }

    @Test
    void aLaterImportOnTheSameThreadDoesNotSeeTheEarlierImportsBillNumbers() throws Exception {
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        // The buyer mail field is a %s placeholder so the same row can be imported with four
        // addresses and then with one.
        String row = "{\"billno\":\"VI-104\",\"invoicetype\":\"数电纸质发票(机动车销售统一发票)\",\"issuetype\":\"0\",\"buyername\":\"杭州云帆有限公司\","
                + "\"buyertaxno\":\"91330100MA2H0ZZZ3C\",\"vehicletype\":\"轿车\",\"brandmodel\":\"星河牌SH7150\",\"producingarea\":\"上海\","
                + "\"certificatenum\":\"WAC200000104\",\"enginenum\":\"E200104\",\"vehicleidcode\":\"LSVAB4187K2000104\",\"producingname\":\"星河汽车制造有限公司\","
                + "\"uuid\":\"VU-0104\",\"goodscode\":\"1090305000000000000\",\"taxpremark\":\"0\",\"taxrate\":\"0.13\",\"invoiceamount\":\"80000\","
                + "\"totaltax\":\"10400\",\"totalamount\":\"90400\",\"buyeremail\":\"%s\"}";
        // The first import fails on the mail count; the second, with the same bill number, must
        // pass with no messages and store exactly one VI-104.
        assertEquals(1, importOnThisThread(String.format(row, "a@yf.cn;b@yf.cn;c@yf.cn;d@yf.cn")).getFailed());
        ImportLogger corrected = importOnThisThread(String.format(row, "a@yf.cn"));

        assertEquals(Collections.emptyList(), corrected.getMessages());
        assertEquals(1, Store.find("sim_vatinvoice_vehicles", new QFilter("billno", "=", "VI-104").toArray()).size());
    }

    @Test
    void formFillsAPaperInvoiceRefusesABadPhoneThenIssuesIt() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_vatinvoice_vehicles", "{}", "examples/vehicle-form.steps");
        Map<String, Object> view = (Map<String, Object>) printed.get("view");

        // The first issue attempt in the form steps fails on the phone; the invoice found by its
        // vehicle id code is then issued as number 00000001.
        assertEquals("failed [收票手机格式错误]", ((List<Map<String, Object>>) view.get("operations")).get(0).get("result"));
        Map<String, Object> invoice = kd.imc.sim.IssueRecords.record(printed, "sim_vatinvoice_vehicles", "vehicleidcode", "LSVAB4187K2000010");
        assertEquals("0 00000001 19500 150000 1090305000000000000 张三", String.join(" ", (String) invoice.get("issuestatus"),
                (String) invoice.get("invoiceno"), invoice.get("totaltax").toString(), invoice.get("invoiceamount").toString(),
                (String) invoice.get("goodscode"), (String) invoice.get("drawer")));
        // After issuing, the second dialog opened is the print confirmation.
        assertEquals("sim_invoice_print_confirm", ((List<Map<String, Object>>) view.get("forms")).get(1).get("formId"));
    }

    @Test
    void formWantsAnAccountForAnAllElectronicInvoice() throws Exception {
        Map<String, Object> view = view("--data", DATA, "form", "sim_vatinvoice_vehicles", "{}",
                steps("set invoicetype \"83xdp\"\nset account null\nitem toolbarap openinvoice openinvoice").toString());

        assertEquals(Collections.singletonList("请先选择数电账号"), view.get("tips"));
        assertEquals(true, ((List<Map<String, Object>>) view.get("operations")).get(0).get("cancelled"));
    }

    @Test
    void queueIssuesEachInvoiceAndKeepsWhyOneIsRefused() throws Exception {
        Json.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        DynamicObject refused = Store.get("sim_vatinvoice_vehicles", 77);
        // Invoice 77 gets an order number and an empty buyer name; 78 gets an order number and
        // device 661234567890.
        refused.set("orderno", "VI-007");
        refused.set("buyername", "");
        DynamicObject issued = Store.get("sim_vatinvoice_vehicles", 78);
        issued.set("orderno", "VI-008");
        issued.set("jqbh", "661234567890");
        Store.save(new DynamicObject[]{refused, issued});
        // The message carries both order numbers for the queue consumer.
        Map<String, Object> printed = Launcher.run("mq", "imc.sim.sim_vehicle_queue", "[\"VI-007\",\"VI-008\"]");

        Map<String, Object> first = store(printed, "sim_vatinvoice_vehicles", 77);
        // 77 ends with issue status "1" and the buyer-name reason, while 78 is issued as 00000001.
        assertEquals("1 购方名称不能为空", first.get("issuestatus") + " " + first.get("result"));
        assertEquals("0 00000001", store(printed, "sim_vatinvoice_vehicles", 78).get("issuestatus") + " " + store(printed, "sim_vatinvoice_vehicles", 78).get("invoiceno"));
    }
}
