/*
 * Drives the fill-in dialog (sim_add_relate_inv) and the cancel dialog (sim_cancel_relate_invoice)
 * directly in "form" mode on one data file. The tests check what each run writes: amounts and
 * states on sim_original_bill, relation records, callback logs, published messages and sent
 * callbacks. The Store and the two static recorders are cleared before each test, so counts
 * reflect one run only. relate() writes an inline script to a temp file and delegates to
 * relateFile(). relateFile() builds the dialog's opening params. typed() produces the script lines
 * for one typed invoice row.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.invoicecallback.impl.FiBotpCallBackServiceImpl;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * Filling issued invoices in on bills and cancelling them, on their dialogs, run from the launcher.
 */
class RelateInvoicesTest {

    private static final String DATA = "examples/relate-invoices.json";

    @TempDir
    Path dir;

    @BeforeEach
    void emptyStore() {
        Store.clear();
        // MqPublishUtils and FiBotpCallBackServiceImpl keep what was published or sent across
        // runs. Without clearing them, published().size() and sent().get(0) would include earlier
        // tests.
        MqPublishUtils.clear();
        FiBotpCallBackServiceImpl.clear();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> relate(String bills, String editType, String steps) throws Exception {
        Path file = dir.resolve("steps");
        Files.write(file, steps.getBytes(StandardCharsets.UTF_8));
        // Delegates so both inline scripts and checked-in step files open the dialog with the same
        // params.
        return relateFile(bills, editType, file.toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> relateFile(String bills, String editType, String stepsFile) throws Exception {
        // The params JSON is concatenated without escaping, so bills and editType must not contain
        // quotes. For example, ("81,82", "1") gives
        // {"primaryKey":"81,82","editType":"1","permitEdit":"true","orgId":100000}.
        return (Map<String, Object>) Launcher.run("--data", DATA, "form", "sim_add_relate_inv",
                "{\"primaryKey\":\"" + bills + "\",\"editType\":\"" + editType + "\",\"permitEdit\":\"true\",\"orgId\":100000}", stepsFile).get("view");
    }

    private static String typed(int row, String invoiceNo) {
        // Adds a row, then sets the type, code and number on the given index. The index should be
        // that of the new row, e.g. 0 on an empty grid.
        return "addrow entryentity\nsetrow " + row + " invoicetype \"026\"\nsetrow " + row + " invoicecode \"031001900211\"\nsetrow " + row
                + " invoiceno \"" + invoiceNo + "\"\n";
    }

    private static void assertAmount(String expected, DynamicObject object, String field) {
        // compareTo ignores scale, so "1130" matches 1130.00. The field name serves as the failure
        // message. A null field makes compareTo throw NullPointerException.
        assertEquals(0, new BigDecimal(expected).compareTo(object.getBigDecimal(field)), field);
    }

    @Test
    void twoInvoicesAreFilledInOnTwoBillsByTheirTotals() throws Exception {
        Map<String, Object> view = relateFile("81,82", "1", "examples/relate-invoices.steps");

        assertEquals("SUCCESS", view.get("returnData"));
        DynamicObject bill81 = Store.get("sim_original_bill", 81);
        DynamicObject bill82 = Store.get("sim_original_bill", 82);
        // After the run, bill 81 is fully invoiced (1130 with nothing left), and bill 82 records
        // 500 amount plus 65 tax, i.e. a 565 total.
        assertAmount("1130", bill81, "invoicedtotalamount");
        assertAmount("0", bill81, "surplusamount");
        assertAmount("500", bill82, "invoicedamount");
        assertAmount("65", bill82, "invoicedtax");
        assertEquals("2", bill82.getString("validstate"));
        assertEquals("09", bill82.getString("comprehensivestatus"));
        // Only relations marked with writebacklable "1" on the two bills are counted, and four are
        // expected.
        List<DynamicObject> relations = Store.find("sim_bill_add_invoice", new QFilter("originalbillid", "in", new Object[]{81, 82}).and("writebacklable", "=", "1").toArray());
        assertEquals(4, relations.size());
        // The run must leave two callback log records and two published messages.
        assertEquals(2, Store.find("invsm_callback_log", null).size());
        assertEquals(2, MqPublishUtils.published().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void cancellingRestoresTheBillsAndCallsTheReceivablesBack() throws Exception {
        // The listdata ids are sim_bill_add_invoice ids (record 92 is read back below), not bill
        // ids.
        Launcher.run("--data", DATA, "form", "sim_cancel_relate_invoice", "{\"listdata\":[91,92],\"parentPageCache\":{}}",
                "examples/cancel-relate-invoices.steps");

        DynamicObject bill84 = Store.get("sim_original_bill", 84);
        assertAmount("0", bill84, "invoicedtotalamount");
        assertAmount("500", bill84, "surplusamount");
        assertEquals("0", bill84.getString("validstate"));
        // Cancelling clears the invoice number from bill 84 and restores its amounts and
        // validstate.
        assertNull(bill84.get("invoiceno"));
        assertAmount("300", Store.get("sim_original_bill", 85), "surplusamount");
        assertEquals("1", Store.get("sim_bill_add_invoice", 92).getString("iscancel"));
        // The cancel run must leave two sim_fillin_relation records of relationtype "4".
        assertEquals(2, Store.find("sim_fillin_relation", new QFilter("relationtype", "=", "4").toArray()).size());
        assertEquals("10000033", FiBotpCallBackServiceImpl.sent().get(0).getInvoiceNo());
        assertEquals("0", Store.find("invsm_callback_log", null).get(0).getString("callback_status"));
    }

    @Test
    void anInvoiceAlreadyFilledInOnTheBillIsRefused() throws Exception {
        // Invoice 10000033 is the one already related to bill 84 in the data, so the first row is
        // refused. The relation count then stays at the two records the data already holds.
        Map<String, Object> view = relate("84", "1", typed(0, "10000033") + "item toolbarap1 cofirmaddrelateinvs\n");

        assertEquals(Collections.singletonList("第1行发票数据已经关联过该原始单据"), view.get("tips"));
        assertEquals(2, Store.find("sim_bill_add_invoice", null).size());
    }

    @Test
    void aTotalThatIsNotAmountPlusTaxIsRefused() throws Exception {
        Map<String, Object> view = relateFile("81,82", "1", "examples/relate-invoices-mistake.steps");

        assertEquals(Collections.singletonList("第1行\"价税合计\"不等于\"发票金额\"加\"税额\""), view.get("tips"));
        // No confirm dialogs were shown, so the total check refuses the row before any question is
        // asked.
        assertNull(view.get("confirms"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anotherBuyerAndAShortfallAreAskedAboutBeforeTheSave() throws Exception {
        Map<String, Object> view = relate("81", "1", typed(0, "10000034") + "item toolbarap1 cofirmaddrelateinvs\nanswer checkBuyerInfo Yes\n");

        List<Map<String, Object>> confirms = (List<Map<String, Object>>) view.get("confirms");
        // The expected message is built with System.lineSeparator(), so it matches whatever line
        // ending the platform uses.
        assertEquals("10000034发票与单据抬头信息不一致" + System.lineSeparator() + "确认回填发票吗？", confirms.get(0).get("message"));
        // The second confirm appears only because the buyer question was answered Yes; it reports
        // the shortfall of 1017.00.
        assertEquals("单据总金额和已填写发票价税合计相差1017.00元，是否确认开票结束？", confirms.get(1).get("message"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void byDetailTheInvoiceMustMatchTheLineAndIsWrittenToIt() throws Exception {
        // billedittype "2" switches the dialog to by-detail filling. The typed invoice's total
        // does not match the detail line, so the row is refused.
        Map<String, Object> view = relate("82", "1", "set billedittype \"2\"\nsetrow 0 invoicetype \"026\"\nsetrow 0 invoicecode \"031001900211\"\n"
                + "setrow 0 invoiceno \"10000032\"\nitem toolbarap1 cofirmaddrelateinvs\n");
        // contains() is used so that other tips in the same run do not fail the check.
        assertTrue(view.get("tips").toString().contains("第1行回填的发票价税合计必须等于该明细行的价税合计"));

        // This time amount 1000 plus tax 130 gives 1130, which the detail line of bill 81 accepts.
        // The invoice is then written to that line (detail id 811).
        relate("81", "1", "set billedittype \"2\"\nsetrow 0 invoicetype \"026\"\nsetrow 0 invoicecode \"031001900211\"\nsetrow 0 invoiceno \"10000031\"\n"
                + "setrow 0 invoiceamount 1000\nsetrow 0 totaltax 130\nitem toolbarap1 cofirmaddrelateinvs\nanswer add Yes\n");
        DynamicObject item = Store.get("sim_original_bill", 81).getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertAmount("1130", item, "issuedtotaltaxamount");
        // The line's remaining valid amount is expected to be -1000 after the 1000 amount is
        // issued against it.
        assertAmount("-1000", item, "remainvalidamount");
        assertEquals("811", Store.find("sim_bill_add_invoice", new QFilter("originalbillid", "=", 81).toArray()).get(0).getString("billdetailid"));
    }
}
