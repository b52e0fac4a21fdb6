/*
 * Opens the sim_process_discount dialog through Launcher.run, with parameters read from
 * examples/workbench-discount.json and a steps script written to a temporary file, then inspects
 * the resulting view. The batch steps open sim_process_batchdiscount from the toolbar, fill it in
 * and confirm it. Tests then read either the parent's returnData or the child form's returnData
 * and tips from the view's forms list. Store.clear runs before each test.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/** The discount dialogs of the split workbench (sim_process_discount, sim_process_batchdiscount). */
@SuppressWarnings("unchecked")
class WorkbenchDiscountTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    private static Map<String, Object> discount(String steps) throws Exception {
        Path file = Files.createTempFile("steps", ".txt");
        Files.write(file, steps.getBytes(StandardCharsets.UTF_8));
        String params = new String(Files.readAllBytes(Paths.get("examples/workbench-discount.json")), StandardCharsets.UTF_8);
        // Only the view part of the output is returned, and no data file is loaded, so the dialog
        // works only from the parameters.
        return (Map<String, Object>) Launcher.run("form", "sim_process_discount", params, file.toString()).get("view");
    }

    @Test
    void batchDiscountIsSpreadOverTheChosenRowsByTheirOpenAmounts() throws Exception {
        // Rows 0 and 1 are chosen, -33.9 is entered as the batch discount, and both dialogs are
        // confirmed.
        Map<String, Object> view = discount("select positiveentry 0 1\nitem advcontoolbarap1 batch_discount\n"
                + "in sim_process_batchdiscount set discountamount -33.9\nin sim_process_batchdiscount click btnok\nclick btnok\n");
        JSONObject back = JSONObject.parseObject(JSONObject.toJSONString(view.get("returnData")));
        List<Object> items = back.getJSONObject("treatmentInvoiceList").getJSONArray("1").getJSONObject(0).getJSONArray("items");
        assertEquals(4, items.size());
        JSONObject first = (JSONObject) items.get(1);
        JSONObject second = (JSONObject) items.get(3);
        assertEquals("1", first.getString("rowtype"));
        // The -33.9 is spread by open amount roughly one to two: -11.29 on the first discount row
        // and -22.61 on the second, which add back to -33.90. Their tax parts, -1.30 and -2.60,
        // keep the same ratio.
        assertEquals(0, new BigDecimal("-11.29").compareTo(first.getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("-1.30").compareTo(first.getBigDecimal("tax")));
        assertEquals(0, new BigDecimal("-22.61").compareTo(second.getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("-2.60").compareTo(second.getBigDecimal("tax")));
        // invRealtion for bill 1 has one entry per resulting row, four in all.
        assertEquals(4, back.getJSONObject("invRealtion").getJSONArray("1").size());
    }

    @Test
    void batchDiscountFromARateIsTheRateOfTheChosenRowsOpenAmount() throws Exception {
        Map<String, Object> view = discount("select positiveentry 0 1\nitem advcontoolbarap1 batch_discount\n"
                + "in sim_process_batchdiscount set discountrate 0.05\nin sim_process_batchdiscount set discountamount 0\n"
                + "in sim_process_batchdiscount click btnok\n");
        Map<String, Object> batch = ((List<Map<String, Object>>) view.get("forms")).get(0);
        // With rate 0.05 and the amount reset to 0, the returned -16.95 is 5% of the chosen rows'
        // open amount of 339.
        assertEquals(0, new BigDecimal("-16.95").compareTo(new BigDecimal(String.valueOf(batch.get("returnData")))), String.valueOf(batch.get("returnData")));
    }

    @Test
    void discountsThatDoNotFitAreRefused() throws Exception {
        // Only row 0 is chosen, so -50 is more than its discountable amount. Setting -200 on the
        // row then leaves a pending amount, which gives the parent's two refusals.
        Map<String, Object> view = discount("select positiveentry 0\nitem advcontoolbarap1 batch_discount\n"
                + "in sim_process_batchdiscount set discountamount -50\nin sim_process_batchdiscount click btnok\n"
                + "setrow 0 positive_specifi -200\nop ok\nclick btnok\n");
        Map<String, Object> batch = ((List<Map<String, Object>>) view.get("forms")).get(0);
        assertEquals(Collections.singletonList("折扣金额不能大于可折扣金额"), batch.get("tips"));
        // The child form's tips and the parent view's tips are kept apart, so each list holds only
        // its own dialog's messages.
        assertEquals(java.util.Arrays.asList("本次指定金额不能大于选中负数行待指定含税金额", "第1行待指定负数行的待指定含税金额不为0"), view.get("tips"));
    }
}
