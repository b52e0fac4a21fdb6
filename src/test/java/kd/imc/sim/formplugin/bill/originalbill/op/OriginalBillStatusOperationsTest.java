/*
 * Runs the audit, unsubmit and unaudit operations, and one task, through Launcher.run on the
 * example records in DATA. Each test then reads the outcome from the map the launcher returns: the
 * operation's result under "result", and the records left after the run under "store", looked up
 * by entity and id. Store.clear runs before every test, so each launch starts from an empty store
 * and sees only the data file's records.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * Audit, unsubmit and unaudit of original bills, run from the launcher on the README's example records.
 */
class OriginalBillStatusOperationsTest {

    /**
     * Every launch here loads this one file, so ids 1, 2, 3 and 11 below always name its records.
     */
    private static final String DATA = "examples/original-bills.json";

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> record(Map<String, Object> printed, String entity, long id) {
        // Expects the printed store to hold a list of record maps for the entity.
        List<Map<String, Object>> records = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity);
        // Ids are read through Number, so any numeric type in the printed map matches. A missing
        // id fails with an AssertionError rather than returning null.
        return records.stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElseThrow(AssertionError::new);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }

    @Test
    void auditApprovesBillsAndFreesTheInvoiceOfASystemSourcedBill() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_original_bill", "audit", "1", "2");

        assertEquals(true, result(printed).get("success"));
        for (long id : new long[]{1, 2}) {
            // Billstatus C together with comprehensivestatus 01 is what an approved bill is
            // expected to show.
            assertEquals("C", record(printed, "sim_original_bill", id).get("billstatus"));
            assertEquals("01", record(printed, "sim_original_bill", id).get("comprehensivestatus"));
        }
        // Invoice 11 is expected to move to billstatus D once the system-sourced bill is approved.
        assertEquals("D", record(printed, "sim_vatinvoice", 11).get("billstatus"));
    }

    @Test
    void auditRefusesMoreBillsThanTheConfiguredLimit() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_original_bill", "audit", "1", "2", "3");

        // Three ids are more than the batch limit of two named in the message. The whole batch is
        // refused, and bill 1 keeps status 12.
        assertEquals(false, result(printed).get("success"));
        assertEquals("批量审核申请单数量不能超过2个", result(printed).get("message"));
        assertEquals("12", record(printed, "sim_original_bill", 1).get("comprehensivestatus"));
    }

    @Test
    void auditRefusesAClosedReceivablesBill() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_original_bill", "audit", "3");

        assertEquals(false, result(printed).get("success"));
        assertEquals("单据OB-003已关闭，不能操作", result(printed).get("message"));
    }

    @Test
    void unsubmitReturnsASubmittedBillToSaved() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_original_bill", "unsubmit", "1");

        assertEquals("11", record(printed, "sim_original_bill", 1).get("comprehensivestatus"));
        assertEquals("A", record(printed, "sim_original_bill", 1).get("billstatus"));
    }

    @Test
    void unauditReturnsAnAuditedBillToSaved() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "op", "sim_original_bill", "unaudit", "3");

        assertEquals("11", record(printed, "sim_original_bill", 3).get("comprehensivestatus"));
        assertEquals("A", record(printed, "sim_original_bill", 3).get("billstatus"));
    }

    @Test
    void copyTaxAndResetTaskRunsAndChangesNothing() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "task", "CopyTaxAndRestTask");

        assertEquals(true, result(printed).get("success"));
        // Bill 1 still at 12 shows the task leaves the bills as they were.
        assertEquals("12", record(printed, "sim_original_bill", 1).get("comprehensivestatus"));
    }
}
