/*
 * Runs the convert command through Launcher.run on examples/bill-push.json, pushing customs
 * declarations (bgd_original) and receivables bills (ar_busbill_original) into sim_original_bill,
 * then inspects the printed store and result. Store.clear and OtherApps.reset run before each
 * test, so the calls recorded by OtherApps belong to one push only.
 */
package kd.imc.sim.formplugin.decalaration.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.OtherApps;
import kd.bos.host.Store;

/**
 * Pushing customs declarations and receivables bills into original bills, with the write-back of
 * the receivables bills' related amounts.
 */
class BillPushTest {

    private static final String DATA = "examples/bill-push.json";

    @BeforeEach
    void empty() {
        Store.clear();
        OtherApps.reset();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> records(Map<String, Object> printed, String entity) {
        // Returns null when the printed store has no key for the entity, which is why a refused
        // push is asserted as null rather than as an empty list.
        return (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity);
    }

    private static Map<String, Object> record(Map<String, Object> printed, String entity, long id) {
        // A missing id fails with an AssertionError instead of returning null.
        return records(printed, entity).stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElseThrow(AssertionError::new);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }

    @Test
    void declarationBecomesAnOriginalBillByItsIssueRule() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "convert", "bgd_original", "1001");

        Map<String, Object> bill = records(printed, "sim_original_bill").get(0);
        assertEquals("合同号：HT-2024-01；USD 1000.00；美元", bill.get("invoiceremark"));
        // Joining the fields into one string checks amount, tax and drawer in a single assertion.
        // The figures are 6283.19 net plus 816.81 tax, which is 7100 in total.
        assertEquals("6283.19 816.81 王芳", bill.get("invoiceamount") + " " + bill.get("totaltax") + " " + bill.get("drawer"));
        @SuppressWarnings("unchecked")
        Map<String, Object> item = ((List<Map<String, Object>>) bill.get("sim_original_bill_item")).get(0);
        // The unit price 3141.595 is half of 6283.19 and keeps three decimals, so it is not
        // rounded to two places.
        assertEquals("*计算机*笔记本电脑 台 X1 Carbon 3141.595", item.get("goodsname") + " " + item.get("unit") + " " + item.get("specification") + " " + item.get("unitprice"));
    }

    @Test
    void declarationWithoutTradeModeIsRefused() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "convert", "bgd_original", "1002");

        assertEquals("报关单：BGD-002成交方式必填", result(printed).get("message"));
        // A refused declaration creates no original bill.
        assertEquals(null, records(printed, "sim_original_bill"));
    }

    @Test
    void receivablesPushWritesBackRelatedAmountsAndRepairsHistoryBills() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "convert", "ar_busbill_original", "901", "903");

        assertEquals(2, records(printed, "sim_original_bill").size());
        // Relateinvamt takes each bill's full amount and unrelateinvamt drops to 0: 1130 for 901
        // and 226 for 903.
        assertEquals("1130 0", record(printed, "ar_busbill", 901).get("relateinvamt") + " " + record(printed, "ar_busbill", 901).get("unrelateinvamt"));
        assertEquals("226 0", record(printed, "ar_busbill", 903).get("relateinvamt") + " " + record(printed, "ar_busbill", 903).get("unrelateinvamt"));
        // Exactly one outside call is made, and it names bill 903 alone, the history bill being
        // repaired.
        assertEquals(1, OtherApps.calls().size());
        assertEquals(true, OtherApps.calls().get(0).contains("arBusBillIds=[903]"));
    }

    @Test
    void receivablesPushBeyondTheToleranceIsRefused() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "convert", "ar_busbill_original", "902");

        assertEquals("暂估应收单：AR-902，下推开票申请单超过容差范围限制，请修改。", result(printed).get("message"));
        assertEquals(null, records(printed, "sim_original_bill"));
        // The refused bill's unrelateinvamt stays at 0.
        assertEquals(0, ((Number) record(printed, "ar_busbill", 902).get("unrelateinvamt")).intValue());
    }
}
