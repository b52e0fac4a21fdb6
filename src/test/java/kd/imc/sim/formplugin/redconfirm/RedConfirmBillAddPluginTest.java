/*
 * Opens the red confirmation form on blue invoice 1101 through the launcher, with the same PARAMS
 * in every test and a steps file for each case. It checks the saved bill and its amounts, the
 * refusals raised on save and the lines re-added from the picker. Some tests write their own steps
 * or a changed copy of the data into a temporary directory, so the shared example files are never
 * changed.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * The red confirmation form opened on a blue invoice, run from the launcher on the README's records and steps.
 */
class RedConfirmBillAddPluginTest {

    private static final String DATA = "examples/red-confirm-add.json";
    /**
     * The form is opened as ADDNEW on invoice 1101 with red reason 01, which the steps change to
     * 02 before saving.
     */
    private static final String PARAMS = "{\"id\":\"1101\",\"applicant\":\"2\",\"redreason\":\"01\",\"org\":\"101\",\"status\":\"ADDNEW\"}";

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("view");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bills(Map<String, Object> printed) {
        return (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_red_confirm_bill");
    }

    /**
     * Amounts are compared as whole cents, which avoids differences of scale. Example: "-900.00"
     * becomes -90000. More than two decimals, or a value outside int range, throws.
     */
    private static int cents(Object amount) {
        return new BigDecimal(amount.toString()).movePointRight(2).intValueExact();
    }

    @Test
    @SuppressWarnings("unchecked")
    void partialRedWithAChosenLineIsSaved() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_confirm_bill", PARAMS, "examples/red-confirm-add.steps");

        // The tip and the error come from steps taken before the save. The error is the refusal of
        // reason 01 on a number already partly reversed.
        assertEquals("[明细数量不能大于0]", view(printed).get("tips").toString());
        assertEquals("[当前所选号码已进行部分红冲，不支持红冲原因为【开票有误】！]", view(printed).get("errors").toString());
        Map<String, Object> bill = bills(printed).get(0);
        assertEquals("02", bill.get("redreason"));
        assertEquals(-90000, cents(bill.get("invoiceamount")));
        assertEquals(-11700, cents(bill.get("totaltax")));
        List<Map<String, Object>> items = (List<Map<String, Object>>) bill.get("items");
        assertEquals(-45200, cents(items.get(0).get("taxamount")));
        assertEquals(11012L, ((Number) items.get(1).get("originalinvoiceitemid")).longValue());
    }

    @Test
    void aLineOverItsBlueAmountIsRefusedOnSave() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_confirm_bill", PARAMS, "examples/red-confirm-add-over.steps");

        String save = view(printed).get("operations").toString();
        // The save is refused on two grounds, the line amount of 1500.00 over the blue 1000.00 and
        // the disallowed choice. No bill is stored, and the tip says no line is left to reverse.
        assertTrue(save.contains("第1行明细的不含税金额1500.00超过原蓝票的不含税金额1000.00"));
        assertTrue(save.contains("不允许选择“服务终止”"));
        assertNull(bills(printed));
        assertEquals("[无可红冲明细。]", view(printed).get("tips").toString());
    }

    @Test
    void aTravelerWithoutNameOrCardIsRefused(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Path steps = dir.resolve("travel.steps");
        // Special type E09 with a blank traveler row is refused on save, the message naming bill
        // RC-103, so nothing is stored.
        Files.write(steps, "set orderno RC-103\nset specialtype E09\naddrow travelers\nop save\n".getBytes(StandardCharsets.UTF_8));

        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_confirm_bill", PARAMS, steps.toString());

        assertEquals("[单据RC-103第1行出行人的姓名、证件类型和证件号码不能为空]", view(printed).get("errors").toString());
        assertNull(bills(printed));
    }

    private static final String READD_LINE_1 = "deleterow items 0\nop addrow\nin bos_listf7 pick 11011\nclose bos_listf7\n";

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> printed) {
        return (List<Map<String, Object>>) ((Map<String, Object>) view(printed).get("data")).get("items");
    }

    @Test
    void aPartlyReversedLineChosenAgainGetsAPositiveTaxInclusivePrice(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // line 1 (11011) is partly reversed already: 600.00 and 78.00 of 60 remain
        String records = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8).replace(
                "\"itemremainredamount\": 1000.00, \"itemremainredtax\": 130.00, \"itemremainrednum\": 100",
                "\"itemremainredamount\": 600.00, \"itemremainredtax\": 78.00, \"itemremainrednum\": 60");
        Path data = dir.resolve("partly.json");
        Files.write(data, records.getBytes(StandardCharsets.UTF_8));
        Path steps = dir.resolve("readd.steps");
        Files.write(steps, READD_LINE_1.getBytes(StandardCharsets.UTF_8));

        Map<String, Object> printed = Launcher.run("--data", data.toString(), "form", "sim_red_confirm_bill", PARAMS, steps.toString());

        // The re-added line lands at grid index 1. Its tax-inclusive amount is -(600.00 + 78.00) =
        // -678.00, and its tax-inclusive unit price is 678.00 / 60 = 11.3, kept positive.
        Map<String, Object> readded = items(printed).get(1);
        assertEquals(-67800, cents(readded.get("taxamount")));
        assertEquals(new BigDecimal("11.3"), new BigDecimal(readded.get("taxunitprice").toString()).stripTrailingZeros());
    }

    @Test
    void aLineChosenAgainOnAnotherRowGetsItsOwnQuantityBack(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // line 1 comes back on grid row 2; a discount blanks the quantities and a return restores them
        Path steps = dir.resolve("readd.steps");
        // Reason 04 and then 02 are set after the re-add. The switch to 02 must give the
        // quantities back.
        Files.write(steps, (READD_LINE_1 + "set redreason \"04\"\nset redreason \"02\"\n").getBytes(StandardCharsets.UTF_8));

        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_confirm_bill", PARAMS, steps.toString());

        Map<String, Object> readded = items(printed).get(1);
        // The line at index 1 is 11011 again and gets back its own full quantity of -100. The line
        // at index 0 keeps -50.
        assertEquals(11011L, ((Number) readded.get("originalinvoiceitemid")).longValue());
        assertEquals(-100, new BigDecimal(readded.get("num").toString()).intValueExact());
        assertEquals(-50, new BigDecimal(items(printed).get(0).get("num").toString()).intValueExact());
    }
}
