/*
 * Publishes one batch message to the red confirm batch queue through the launcher in mq mode, then
 * checks the stored bills. On success the operation is applied on the platform side and the bill's
 * fail reason and batch mark are emptied; on a refusal the platform's reason is kept on the bill.
 * The Store and the Queue are both cleared before each test.
 */
package kd.imc.sim.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Queue;
import kd.bos.host.Store;

class SyncAwsConsumerTest {

    @BeforeEach
    void clear() {
        Store.clear();
        Queue.clear();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> publish(long pk) throws Exception {
        // The payload is a JSON string whose text is itself JSON, so the quotes are escaped twice;
        // it names one bill pk, the operation key and its description.
        return (List<Map<String, Object>>) Launcher.run("--data", "examples/red-confirm-batch.json", "mq", "sim_red_confirm_batch",
                "\"{\\\"pks\\\":[" + pk + "],\\\"opKey\\\":\\\"btn_confirm\\\",\\\"opDescription\\\":\\\"确认中\\\"}\"").get("result");
    }

    @Test
    void theBillsOperationRunsAndItsBatchMarkIsCleared() throws Exception {
        assertEquals("ack", publish(11).get(0).get("answer"));

        // After the confirm operation, the platform record's confirmStatus reads "04".
        assertEquals("04", Store.get("taxplatform_redconfirm", 1).getString("confirmStatus"));
        assertEquals("", Store.get("sim_red_confirm_bill", 11).getString("failreason"));
        // Empty strings, not nulls, are expected in both fields.
        assertEquals("", Store.get("sim_red_confirm_bill", 11).getString("batchstatus"));
    }

    @Test
    void aRefusedOperationLeavesItsReasonOnTheBill() throws Exception {
        assertEquals("ack", publish(12).get(0).get("answer"));

        // A refused operation still acks the message, and the refusal text naming the confirmation
        // number is stored as the bill's fail reason.
        assertEquals("红字确认单[33010024052000000009]不存在", Store.get("sim_red_confirm_bill", 12).getString("failreason"));
    }
}
