/*
 * Runs the save operation of sim_giftreceipt through Launcher.run and checks the validator's
 * successPkIds and messages. The first test loads examples/gift-receipts.json. The errors helper
 * instead clears the store and loads a single receipt from inline JSON, so each call validates
 * that receipt alone.
 */
package kd.imc.sim.formplugin.giftreceipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * The save validator of gift receipts, run from the launcher.
 */
class GiftReceiptSaveValidatorTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }

    @Test
    void goodReceiptIsSavedAndOverLimitAndTooLargeDiscountAreRefused() throws Exception {
        Map<String, Object> result = result(Launcher.run("--data", "examples/gift-receipts.json", "op", "sim_giftreceipt", "save"));

        // Only receipt 1 is saved. One receipt is over the 500.00 limit, and another has a
        // discount line larger than its goods line.
        assertEquals("[1]", result.get("successPkIds").toString());
        assertEquals(Arrays.asList("超过小票码限额，小票码限额为[500.00]", "第2行明细折扣行不能大于商品行金额"), result.get("errors"));
    }

    /** Saves one receipt of the given JSON and returns the validator's messages. */
    @SuppressWarnings("unchecked")
    private static List<String> errors(String receipt) throws Exception {
        Store.clear();
        // The receipt becomes the only element of the sim_giftreceipt array.
        Json.load("{\"sim_giftreceipt\": [" + receipt + "]}");
        return (List<String>) result(Launcher.run("op", "sim_giftreceipt", "save")).get("errors");
    }

    @Test
    void discountRowsAndLineSignsAreChecked() throws Exception {
        // Rowtype 1 marks a discount row and 0 a normal row. A discount row placed first, and a
        // normal row with taxamount 0, each give one message numbered by its row.
        assertEquals(Arrays.asList("第1行明细折扣行上一行不能为折扣行", "第2行明细正常行不能小于等于0"), errors("{\"source\": \"billcenter\", "
                + "\"availableinvoicetype\": \"08xdp\", \"invoicetype\": \"08xdp\", \"items\": ["
                + "{\"rowtype\": \"1\", \"taxamount\": -5}, {\"rowtype\": \"0\", \"taxamount\": 0}]}"));
        // A positive discount row and a normal row with num -1 are refused. The first row,
        // taxamount 10 with no num, passes.
        assertEquals(Arrays.asList("第2行明细折扣行不能大于等于0", "第3行明细正常行数量不能小于等于0"), errors("{\"source\": \"billcenter\", "
                + "\"availableinvoicetype\": \"08xdp\", \"invoicetype\": \"08xdp\", \"items\": [{\"rowtype\": \"0\", \"taxamount\": 10}, "
                + "{\"rowtype\": \"1\", \"taxamount\": 1}, {\"rowtype\": \"0\", \"taxamount\": 10, \"num\": -1}]}"));
    }

    @Test
    void invoiceTypeAndDeviceAreChecked() throws Exception {
        // With no available types and a non-digital invoice type, both the empty list and the
        // missing device are reported. With source pos, only the mismatch between 08xdp and 10xdp
        // is reported.
        assertEquals(Arrays.asList("可选票种不能为空", "发票种类非数电，设备编号不能为空"),
                errors("{\"source\": \"billcenter\", \"invoicetype\": \"026\"}"));
        assertEquals(Collections.singletonList("发票种类不在可选票种中"),
                errors("{\"source\": \"pos\", \"availableinvoicetype\": \"10xdp\", \"invoicetype\": \"08xdp\"}"));
    }
}
