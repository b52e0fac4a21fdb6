/*
 * Runs SimHisInvDataImportTask through the launcher on his-import.json. It checks each task's
 * status and success count, the invoices created and the temp records left behind. Both the store
 * and CacheHelper are cleared before each test, so neither records nor cached values from one run
 * reach the next.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.CacheHelper;

class SimHisInvDataImportTaskTest {

    @BeforeEach
    void clear() {
        Store.clear();
        CacheHelper.clear();
    }

    private static DynamicObject task(long id) {
        return Store.get("sim_his_inv_data_import", id);
    }

    @Test
    void theTasksImportTheirMonthsAndCountTheSuccesses() throws Exception {
        Launcher.run("--data", "examples/his-import.json", "task", "SimHisInvDataImportTask");

        // Task 1 ends with status 4 and two successes, task 2 with one, so together they create
        // the 3 invoices counted.
        assertEquals("4", task(1).getString("executionstatus"));
        assertEquals(2, task(1).getInt("successnum"));
        assertEquals(1, task(2).getInt("successnum"));
        assertEquals(3, Store.find("sim_vatinvoice", null).size());
        // The received invoice is stored with type 10xdp, status 0 and a total amount of 56.50.
        // The BigDecimal comparison includes scale, so 56.5 would not match.
        DynamicObject received = Store.find("sim_vatinvoice", new QFilter("invoiceno", "=", "24330000000000000301").toArray()).get(0);
        assertEquals("10xdp/0", received.getString("invoicetype") + "/" + received.getString("invoicestatus"));
        assertEquals(new BigDecimal("56.50"), received.get("totalamount"));
        assertEquals(2, task(4).getInt("successnum"));
        // Temp record 1 is removed and exactly one other temp record remains.
        assertNull(Store.get("sim_import_temp", 1));
        assertEquals(1, Store.find("sim_import_temp", null).size());
    }

    @Test
    void aRefusedRequestFailsItsRowAndAFinishedTaskIsNotRunAgain() throws Exception {
        Launcher.run("--data", "examples/his-import.json", "task", "SimHisInvDataImportTask");
        DynamicObject refused = task(3);
        // Task 3's request is refused: the task ends at status 5, and the platform's reason is
        // written on its first entry row.
        assertEquals("5", refused.getString("executionstatus"));
        assertEquals("税号不能为空", refused.getDynamicObjectCollection("entryentity").get(0).getString("detailfailreason"));

        // Every invoice is deleted before the second run. That run creates none, so tasks already
        // finished, whether they succeeded or failed, are not run again.
        Store.delete("sim_vatinvoice", Store.find("sim_vatinvoice", null).stream().map(DynamicObject::getPkValue).toArray());
        Launcher.run("task", "SimHisInvDataImportTask");
        assertEquals(0, Store.find("sim_vatinvoice", null).size());
    }
}
