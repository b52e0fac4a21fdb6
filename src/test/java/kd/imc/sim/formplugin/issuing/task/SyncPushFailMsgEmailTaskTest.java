/*
 * Runs the scheduled push-fail task through the launcher on examples/push-fail.json, with "TODAY"
 * replaced by the current date, and measures what it resends as the change in mails plus accepted
 * SMS. The three cases are a normal run, a quiet-hours window spanning the whole day, and a run
 * while the task's distributed lock is already held.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.MailServer;
import kd.bos.host.SmsServer;
import kd.bos.host.Store;

class SyncPushFailMsgEmailTaskTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        String text = new String(Files.readAllBytes(Paths.get("examples/push-fail.json")), StandardCharsets.UTF_8);
        // The data file holds "TODAY" placeholders, so the records are always dated on the day the
        // test runs.
        Json.load(text.replace("TODAY", LocalDate.now().toString()));
    }

    private static int sent() {
        // Counts every sent mail but only SMS whose "accepted" flag is TRUE; tests compare before
        // and after values because the servers keep messages across tests.
        return MailServer.sent().size() + (int) SmsServer.sent().stream().filter(m -> Boolean.TRUE.equals(m.get("accepted"))).count();
    }

    @Test
    void failedPushesAreSentAgainAndOldOnesDropped() throws Exception {
        int before = sent();
        Launcher.run("task", "SyncPushFailMsgEmailTask");

        // Three messages are resent and one fail record remains, id 3, with one attempt and the
        // refusal reason kept; all push-timing records are gone.
        assertEquals(3, sent() - before);
        assertEquals(1, Store.find("bdm_push_fail_msg_email", null).size());
        DynamicObject refused = Store.get("bdm_push_fail_msg_email", 3);
        assertEquals(1, refused.getInt("times"));
        assertEquals("邮件发送失败：buyer22.example.com", refused.getString("failreason"));
        assertEquals(0, Store.find("sim_invoice_push_timing", null).size());
    }

    @Test
    void smsHeldForTheQuietHoursStaysHeldWithinThem() throws Exception {
        // A mute window from 00:00 to 23:59:59.999 covers any time of day, so the run always falls
        // inside it.
        Json.load("{\"imc_config\": [{\"id\": 1, \"type\": \"sim_push_timing\", \"key\": \"mute_start\", \"value\": \"00:00\"},"
                + "{\"id\": 2, \"type\": \"sim_push_timing\", \"key\": \"mute_end\", \"value\": \"23:59:59.999\"}]}");
        int before = sent();
        Launcher.run("task", "SyncPushFailMsgEmailTask");

        // Held SMS record 5 stays in the store, and only two messages are sent instead of three.
        assertNotNull(Store.get("sim_invoice_push_timing", 5));
        assertEquals(2, sent() - before);
    }

    @Test
    void whileAnotherNodeRunsTheTaskNothingIsSentAgain() throws Exception {
        // The lock is named after the task class and taken here; try-with-resources releases it
        // after the assertions.
        try (DLock held = DLock.create(SyncPushFailMsgEmailTask.class.getName())) {
            held.tryLock();
            int before = sent();
            Launcher.run("task", "SyncPushFailMsgEmailTask");

            // With the lock held the run sends nothing, and the held SMS record is left in place.
            assertEquals(0, sent() - before);
            assertNotNull(Store.get("sim_invoice_push_timing", 5));
        }
    }
}
