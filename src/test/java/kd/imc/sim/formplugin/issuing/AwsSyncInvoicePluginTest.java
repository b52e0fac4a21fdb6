/*
 * Opens sim_aws_sync_invoice on examples/aws-sync.json with a steps script, then checks the sync
 * logs and invoices left in Store. Store.clear runs before each test.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class AwsSyncInvoicePluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> open(String steps) throws Exception {
        return (Map<String, Object>) Launcher.run("--data", "examples/aws-sync.json", "form", "sim_aws_sync_invoice", "{}", steps).get("view");
    }

    @Test
    void theChosenOrgsAreSyncedFromTheInvoicePool() throws Exception {
        Map<String, Object> view = open("examples/sync/aws-sync.steps");

        // One sync task is added, and one that is already being processed is not added again.
        assertEquals("成功增加1个同步任务,1个在处理中不能重复增加", view.get("returnData"));
        // The log is found by tax number. Status 1 and two successes match the two invoices
        // stored.
        List<DynamicObject> logs = Store.find("bdm_his_sync_log", new QFilter("tax_no", "=", "91330100MA2AAAAA1X").toArray());
        assertEquals("1", logs.get(0).getString("status"));
        assertEquals(2, logs.get(0).getInt("success"));
        assertEquals(2, Store.find("sim_vatinvoice", null).size());
        assertEquals("2", Store.get("sim_vatinvoice", 41).getString("invoicestatus"));
    }

    @Test
    void anOrgWithoutClientIdStopsTheRequest() throws Exception {
        Path steps = Files.createTempFile("aws", ".steps");
        // Rows 0 and 2 are chosen. The org without a clientid stops the request with a message
        // naming its tax number, and a single log is kept.
        Files.write(steps, "select entryentity 0 2\nitem toolbarap beginsync\n".getBytes());
        Map<String, Object> view = open(steps.toString());

        assertTrue(String.valueOf(view).contains("税号91320000MA1DDDDD4W对应clientid为空"), String.valueOf(view));
        assertEquals(1, Store.find("bdm_his_sync_log", null).size());
    }
}
