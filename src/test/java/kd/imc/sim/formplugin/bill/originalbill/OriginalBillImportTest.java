/*
 * Runs the original-bill import through the launcher, either on sample workbooks or on workbooks
 * built here with POI in a temporary folder. It reads the printed output: the bills in the store,
 * the result view, and on failure the error form's messages and error file. The tests cover a
 * clean import with derived amounts and travelers, and the per-row error texts. They also cover
 * the template download, whole-bill discounts, tax checks, tax-exclusive amounts, duplicate bill
 * numbers, passenger transport, unreadable files, goods lookup by name and buyer name lengths.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Import of original bills from Excel, run from the launcher on the README's examples and on
 * workbooks made here.
 */
class OriginalBillImportTest {

    private static final String DATA = "examples/original-bill-import.json";
    private static final String FORM = "sim_original_bill_import";
    private static final String[] TITLES = {"开票申请单编号", "*发票种类", "含税标志", "*购方名称", "行性质", "商品名称", "税收分类编码", "数量", "单价", "金额", "税率", "税额", "折扣金额", "特定业务类型"};
    private static final String NORMAL = "电子发票(普通发票)";
    private static final String CODE = "1090511030000000000";
    private static final String BUYER = "上海明途贸易有限公司";

    @TempDir
    Path dir;

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(Object map, String... keys) {
        // Walks the nested maps key by key; a missing key yields null, and any step after that
        // throws.
        Object value = map;
        for (String key : keys) {
            value = ((Map<String, Object>) value).get(key);
        }
        return (T) value;
    }

    private static List<Map<String, Object>> bills(Map<String, Object> printed) {
        // A missing sim_original_bill key means no bill was saved, and it is read as an empty
        // list.
        List<Map<String, Object>> bills = at(printed, "store", "sim_original_bill");
        return bills == null ? java.util.Collections.emptyList() : bills;
    }

    private static Map<String, Object> bill(Map<String, Object> printed, String billNo) {
        return bills(printed).stream().filter(b -> billNo.equals(b.get("billno"))).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<String> errors(Map<String, Object> printed) {
        // The errors come from customParams.errors of the first child form in the view.
        List<Map<String, Object>> forms = at(printed, "view", "forms");
        return at(forms.get(0), "customParams", "errors");
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
    }

    /** A workbook of the first sheet's rows under the titles; extra rows go to the special business sheet. */
    private Map<String, Object> importRows(Object[][] rows, Object[][] extra) throws Exception {
        Path file = dir.resolve("bills.xlsx");
        // Both resources are closed when the block ends, so the file is complete before the
        // launcher reads it.
        try (Workbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            fill(book.createSheet("1-开票申请单信息"), 1, TITLES, rows);
            if (extra != null) {
                // The second sheet's titles sit one row lower than the first sheet's, so its first
                // data row is sheet row 4.
                fill(book.createSheet("2-特定业务信息（仅数电票适用）"), 2,
                        new String[]{"*开票申请单编号", "出行人", "出行人证件类型", "出行人证件号码", "出行日期", "出发地", "到达地", "交通工具类型", "等级"}, extra);
            }
            book.write(out);
        }
        return Launcher.run("--data", DATA, "import", FORM, file.toString());
    }

    private static void fill(Sheet sheet, int titleRow, String[] titles, Object[][] rows) {
        // Row 0 always holds a note cell, the titles go at titleRow and the data rows follow. With
        // titleRow 1, the first data row is sheet index 2, which the messages report as 第3行.
        sheet.createRow(0).createCell(0).setCellValue("说明");
        Object[][] all = new Object[rows.length + 1][];
        all[0] = titles;
        System.arraycopy(rows, 0, all, 1, rows.length);
        for (int r = 0; r < all.length; r++) {
            Row row = sheet.createRow(titleRow + r);
            for (int c = 0; c < all[r].length; c++) {
                // Numbers become numeric cells and other values become text; null values get no
                // cell at all.
                if (all[r][c] instanceof Number) {
                    row.createCell(c).setCellValue(((Number) all[r][c]).doubleValue());
                } else if (all[r][c] != null) {
                    row.createCell(c).setCellValue(all[r][c].toString());
                }
            }
        }
    }

    /**
     * A plain goods line of the electronic normal type with tax included; the array ends at the
     * tax rate, so the tax, discount and special type cells are left empty.
     */
    private static Object[] line(String billNo, String goods, Object num, Object price, Object amount, String rate) {
        return new Object[]{billNo, NORMAL, "是", BUYER, "普通商品行", goods, CODE, num, price, amount, rate};
    }

    // ---- the README's jobs ----

    @Test
    void importChecksFillsAndSavesTheBillsWithTheirLines() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "import", FORM, "examples/original-bills-import.xlsx");

        assertEquals(true, at(printed, "view", "closed"));
        assertEquals("refresh", at(printed, "view", "returnData"));
        Map<String, Object> first = bill(printed, "BILL-001");
        assertEquals("杭州云开科技有限公司", first.get("salername"));
        assertEquals("91310115MA1K4QWE3R", first.get("buyertaxno"));
        assertEquals("administrator", first.get("drawer"));
        assertEquals("王收款", first.get("payee"));
        assertEquals("C", first.get("billstatus"));
        // The totals agree: 11734.51 + 1455.49 = 13190.
        assertAmount("13190", first.get("totalamount"));
        assertAmount("11734.51", first.get("invoiceamount"));
        assertAmount("1455.49", first.get("totaltax"));
        List<Map<String, Object>> items = at(first, "sim_original_bill_item");
        assertEquals(4, items.size());
        assertEquals("1", items.get(1).get("rowtype"));
        // Line two is a discount line, rowtype 1, with negative amount and tax: -265.49 − 34.51 =
        // -300.
        assertAmount("-265.49", items.get(1).get("amount"));
        assertAmount("-34.51", items.get(1).get("tax"));
        assertAmount("5000", items.get(0).get("unitprice"));
        // The unit price 5000 is before tax, while remainvalidamount 11300 is the tax-included
        // value for this tax-included bill.
        assertAmount("11300", items.get(0).get("remainvalidamount"));
        Map<String, Object> second = bill(printed, "BILL-002");
        assertEquals("E09", second.get("specialtype"));
        List<Map<String, Object>> travelers = at(second, "travelers");
        // The traveler's card type and transport type are stored as codes.
        assertEquals(Arrays.asList("201", "1"), Arrays.asList(travelers.get(0).get("travelercardtype"), travelers.get(0).get("travelertransporttype")));
    }

    @Test
    void importRefusesWrongBillsRowByRowWithTheCodesMessages() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "import", FORM, "examples/original-bills-import-errors.xlsx");

        // Each message gives the sheet, the sheet row counted from 1 including the note and title
        // rows, the column title and the reason; only BILL-105 passed and was saved.
        assertEquals(Arrays.asList(
                "1-开票申请单信息 第3行 税率: 税率不能为空",
                "1-开票申请单信息 第4行 税率: 0税率不允许开专票",
                "1-开票申请单信息 第5行 行性质: 折扣行金额不能大于被折扣行；负数单据不允许有折扣行或整单折扣",
                "1-开票申请单信息 第6行 购方名称: 购方名称不能为空",
                "1-开票申请单信息 第6行 交付手机: 开电子票时交付手机与交付邮箱不能同时为空"), errors(printed));
        assertEquals(Arrays.asList("BILL-105"), bills(printed).stream().map(b -> b.get("billno")).collect(Collectors.toList()));
        // The error file is read from the temp file cache by the URL the error form received; its
        // first refused row, index 2, holds the message in its last cell.
        String url = at(((List<?>) at(printed, "view", "forms")).get(0), "customParams", "errorfileurl");
        try (Workbook book = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Row row = book.getSheetAt(0).getRow(2);
            assertEquals("税率: 税率不能为空", row.getCell(row.getLastCellNum() - 1).getStringCellValue());
        }
    }

    @Test
    void templateDownloadTakesTheNamesSetForTheEntity() throws Exception {
        DynamicObject caption = BusinessDataServiceHelper.newDynamicObject("imc_config");
        caption.set("type", "sim_original_bill_caption");
        caption.set("key", "invoiceremark");
        caption.set("value", "发票备注");
        Store.save(new DynamicObject[]{caption});

        Map<String, Object> printed = Launcher.run("import", FORM, "template");

        Map<String, Object> downloaded = at(printed, "view", "downloaded");
        List<List<String>> rows = at(downloaded.values().iterator().next(), "1-开票申请单信息");
        // The caption saved above renames column 12's title, while the required title in column 2
        // keeps its star.
        assertEquals("发票备注", rows.get(1).get(12));
        assertEquals("*发票种类", rows.get(1).get(2));
    }

    // ---- the rules the jobs rest on ----

    @Test
    void aWholeBillDiscountIsSpreadOverTheLinesAndTheLastLineTakesTheRest() throws Exception {
        // A discount of 100 over lines of 226, 113 and 113 (452 in all): 100 × 226 / 452 = 50, 100
        // × 113 / 452 = 25, and the last line takes 100 − 50 − 25 = 25; the total is 452 − 100 =
        // 352.
        Map<String, Object> printed = importRows(new Object[][]{
                {"B1", NORMAL, "是", BUYER, "整单折扣行", null, null, null, null, null, null, null, 100},
                line("B1", "桌子", 1, 226, 226, "13%"),
                line("B1", "椅子", 1, 113, 113, "13%"),
                line("B1", "柜子", 1, 113, 113, "13%")}, null);

        List<Map<String, Object>> items = at(bill(printed, "B1"), "sim_original_bill_item");
        List<String> discounts = items.stream().filter(i -> "1".equals(i.get("rowtype"))).map(i -> i.get("taxamount").toString()).collect(Collectors.toList());
        assertEquals(Arrays.asList("-50", "-25", "-25"), discounts);
        assertAmount("352", bill(printed, "B1").get("totalamount"));
    }

    @Test
    void taxAndPriceMustAgreeWithTheAmount() throws Exception {
        // Tax 14 against 113 at 13% is off from 113 / 1.13 × 0.13 = 13 by more than 0.06; B2's 2 ×
        // 50 = 100 is off from 113 by more than 0.01.
        Object[] wrongTax = line("B1", "桌子", 1, 113, 113, "13%");
        wrongTax = Arrays.copyOf(wrongTax, 12);
        wrongTax[11] = 14;
        Map<String, Object> printed = importRows(new Object[][]{wrongTax, line("B2", "椅子", 2, 50, 113, "13%")}, null);

        assertEquals(Arrays.asList("1-开票申请单信息 第3行 金额: 金额乘以税率与税额的误差超过限度0.06",
                "1-开票申请单信息 第4行 金额: 单价数量金额误差大于0.01"), errors(printed));
        // Both rows are refused, so no bill is saved.
        assertTrue(bills(printed).isEmpty());
    }

    @Test
    void anAmountWithoutTaxIsKeptAndTheTaxIsAdded() throws Exception {
        Object[] row = line("B1", "桌子", 2, 50, 100, "13%");
        // With 否 the amount and price are before tax: 100 × 1.13 = 113 and 50 × 1.13 = 56.5, while
        // remainvalidamount keeps the before-tax 100.
        row[2] = "否";
        Map<String, Object> printed = importRows(new Object[][]{row}, null);

        Map<String, Object> item = ((List<Map<String, Object>>) at(bill(printed, "B1"), "sim_original_bill_item")).get(0);
        assertAmount("100", item.get("amount"));
        assertAmount("113", item.get("taxamount"));
        assertAmount("56.5", item.get("taxunitprice"));
        assertAmount("100", item.get("remainvalidamount"));
    }

    @Test
    void aBillNumberStoredForTheOrgIsRefused() throws Exception {
        // The first import saves B1 for the org, so the second import with the same number is
        // refused and the store still holds one bill.
        importRows(new Object[][]{line("B1", "桌子", 1, 113, 113, "13%")}, null);

        Map<String, Object> printed = importRows(new Object[][]{line("B1", "桌子", 1, 113, 113, "13%")}, null);

        assertEquals(Arrays.asList("1-开票申请单信息 第3行 开票申请单编号: 当前组织下开票申请单编号在系统中已存在"), errors(printed));
        assertEquals(1, bills(printed).size());
    }

    @Test
    void passengerTransportNeedsItsTravelersOnTheSecondSheet() throws Exception {
        // A passenger-transport line has no quantity or price; without a second sheet it is
        // refused, and with one its traveler's transport type and seat grade must match.
        Object[] row = Arrays.copyOf(line("B1", "机票", null, null, 1090, "9%"), 14);
        row[13] = "旅客运输服务";
        Map<String, Object> printed = importRows(new Object[][]{row}, null);
        assertEquals(Arrays.asList("1-开票申请单信息 第3行 开票申请单编号: 表“2-特定业务信息”没有对应的开票申请编号"), errors(printed));

        printed = importRows(new Object[][]{row}, new Object[][]{{"B1", "张三", "居民身份证", "110101199001011234", "2024-05-01", "北京", "上海", "火车", "经济舱"}});
        assertEquals(Arrays.asList("2-特定业务信息（仅数电票适用） 第4行 等级: 交通工具类与座位等级两者不匹配"), errors(printed));
        assertTrue(bills(printed).isEmpty());
    }

    @Test
    void anUploadThatIsNoWorkbookOrHasNoRowsIsRefused() throws Exception {
        // A text file named .xlsx is refused by its content, not its name; an empty rows array
        // gives a workbook with only the note and title rows, which is answered with a tip.
        Path text = Files.write(dir.resolve("bills.xlsx"), "no workbook".getBytes());
        Map<String, Object> printed = Launcher.run("--data", DATA, "import", FORM, text.toString());
        assertEquals(Arrays.asList("文件bills.xlsx不是Excel文件或无法读取"), at(printed, "view", "errors"));

        printed = importRows(new Object[0][], null);
        assertEquals(Arrays.asList("请填充数据再引入"), at(printed, "view", "tips"));
    }

    @Test
    void goodsWithoutACodeTakeTheGoodsInfoOfTheirNamePreferringTheirTaxRate() throws Exception {
        // Two goods share the name 桌子 for org 100000; goods 1 has priority 1 but rate 0.06, goods
        // 2 has priority 2 and rate 0.13.
        Store.save(new DynamicObject[]{
                Json.toObject("bdm_inv_item_config", JSONObject.parseObject("{\"id\":1,\"org\":100000,\"originalbillimport\":true}")),
                Json.toObject("bdm_goods_info", JSONObject.parseObject("{\"id\":1,\"org\":100000,\"name\":\"桌子\",\"taxrate\":\"0.06\",\"priority\":1,"
                        + "\"taxcode\":{\"id\":12,\"mergecode\":\"3040201000000000000\"}}")),
                Json.toObject("bdm_goods_info", JSONObject.parseObject("{\"id\":2,\"org\":100000,\"name\":\"桌子\",\"taxrate\":\"0.13\",\"priority\":2,"
                        + "\"unit\":\"张\",\"taxcode\":{\"id\":11,\"mergecode\":\"1090511030000000000\"}}"))});
        Object[] row = line("B1", "桌子", 1, 113, 113, "13%");
        // Clearing the goods code column makes the import look the goods up by name.
        row[6] = null;

        Map<String, Object> item = ((List<Map<String, Object>>) at(bill(importRows(new Object[][]{row}, null), "B1"), "sim_original_bill_item")).get(0);

        assertEquals("1090511030000000000", item.get("goodscode"));
        assertEquals("张", item.get("unit"));
        // Goods 2 is chosen over goods 1 because only its rate 0.13 matches the row's 13%.
        assertEquals(2, ((Number) item.get("goodsid")).intValue());
    }

    @Test
    void buyerLengthsCountGbkBytesOnlyWhenEveryRowIsATaxControlInvoice() throws Exception {
        Object[] row = line("B1", "桌子", 1, 113, 113, "13%");
        // Sixty two-byte GBK characters make 120 bytes, which is over the 100-byte limit for a
        // tax-control type. For the electronic type the length passes, and the missing delivery
        // phone and email are reported instead.
        row[3] = String.join("", java.util.Collections.nCopies(60, "名"));
        row[1] = "增值税普通发票";
        assertEquals(Arrays.asList("1-开票申请单信息 第3行 购方名称: 购方名称长度不能超过100个字节"), errors(importRows(new Object[][]{row}, null)));

        row[1] = NORMAL;
        assertEquals(Arrays.asList("1-开票申请单信息 第3行 开电子票时交付手机与交付邮箱不能同时为空"), errors(importRows(new Object[][]{row}, null)));
    }

    @Test
    void aNegativeWholeBillDiscountIsCheckedBySize() throws Exception {
        // A discount of -500 is checked by size: 500 is not below the bill total of 113, so the
        // bill is refused.
        Map<String, Object> printed = importRows(new Object[][]{
                {"B1", NORMAL, "是", BUYER, "整单折扣行", null, null, null, null, null, null, null, -500},
                line("B1", "桌子", 1, 113, 113, "13%")}, null);

        assertTrue(bills(printed).isEmpty(), bills(printed).toString());
        assertEquals(Arrays.asList("1-开票申请单信息 第3行 折扣金额: 整单折扣行的折扣金额不能大于等于113.00"), errors(printed));
    }

    @Test
    void aBillWhoseCheckFailsWithoutARowMessageIsReported() throws Exception {
        // The rate abc fails a check that has no row message of its own, so one error is reported
        // against the first row's bill number column.
        Map<String, Object> printed = importRows(new Object[][]{line("B1", "桌子", 1, 113, 113, "abc")}, null);

        List<String> errors = errors(printed);
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("1-开票申请单信息 第3行 开票申请单编号: "), errors.get(0));
        assertTrue(bills(printed).isEmpty());
    }
}
