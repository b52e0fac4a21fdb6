/*
 * Tests one rule at a time of AutoHandleBusinessTask. Before each test the auto-tasks example,
 * with today's dates filled in, is loaded into a cleared store and cache. A test changes one
 * record with change(), runs the task once or twice through run(), and checks the operations it
 * reports or the records it leaves.
 */
package kd.imc.sim.schedule.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * Rules that the automatic tasks rest on, on examples/auto-tasks.json with one record changed.
 */
class AutoTaskRulesTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        CacheHelper.clear();
        // data() writes the filled-in example under target and returns that path, and the file is
        // read back here and loaded.
        Json.load(new String(Files.readAllBytes(Paths.get(AutoHandleBusinessTaskTest.data())), StandardCharsets.UTF_8));
    }

    /**
     * Store.get needs the record to exist; the changed record is saved at once, so the next run
     * sees it.
     */
    private static void change(String entity, Object id, String field, Object value) {
        DynamicObject record = Store.get(entity, id);
        record.set(field, value);
        Store.save(new DynamicObject[]{record});
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> run() throws Exception {
        // Runs without --data, on the store that load() filled and change() edited.
        Map<String, Object> result = (Map<String, Object>) Launcher.run("task", "AutoHandleBusinessTask").get("result");
        return (List<Map<String, Object>>) result.get("operations");
    }

    @Test
    void aRunStopsWhileTheFlagOfAnotherIsSet() throws Exception {
        // With the cache flag of another run already set, the run reports no operations and bill
        // 11 keeps status "02".
        CacheHelper.put("AutoHandleBusinessTaskCache", "id", 1800);

        assertNull(run());
        assertEquals("02", Store.get("sim_red_confirm_bill", 11).getString("confirmstatus"));
    }

    @Test
    void anInvoiceSyncRunsOnItsDayOncePerOrgAndType() throws Exception {
        // Record 1 of imc_config is set to today's day of the month, which makes the invoice sync
        // due today.
        change("imc_config", 1, "value", String.valueOf(LocalDate.now().getDayOfMonth()));
        run();
        // A second run on the same day must not add another import for the same org and type.
        run();

        List<DynamicObject> imports = Store.find("sim_his_inv_data_import", null);
        assertEquals(2, imports.size());
        assertEquals("1", imports.get(0).getString("datatype"));
        // The sync covers last month: the first seven characters of last month's date are its year
        // and month.
        assertEquals(LocalDate.now().minusMonths(1).toString().substring(0, 7),
                imports.get(0).getDynamicObjectCollection("entryentity").get(0).getString("detailinvoicedate"));
    }

    @Test
    void aSellerOnlyConfirmTaskLeavesBillsForTheBuyerToConfirm() throws Exception {
        // With identity "0" task 2 confirms only as seller, so the buyer's bill keeps status "02"
        // and the first operation is the issue.
        change("bdm_auto_task", 2, "identity", "0");
        List<Map<String, Object>> operations = run();

        assertEquals("issue", operations.get(0).get("operation"));
        assertEquals("02", AutoHandleBusinessTaskTest.bill("44030024052300000004").getString("confirmstatus"));
    }

    @Test
    void autoIssueTakesOnlyBillsUploadedInTheTasksPeriod() throws Exception {
        // Dating bill 12's upload two months back takes it out of the task's period, so the issue
        // batch keeps one id.
        change("sim_red_confirm_bill", 12, "uploaddate", LocalDate.now().minusMonths(2).toString());
        List<Map<String, Object>> operations = run();

        assertEquals(1, ((List<?>) operations.get(2).get("ids")).size());
    }
}
