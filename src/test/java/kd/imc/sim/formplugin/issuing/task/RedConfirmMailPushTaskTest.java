/*
 * Runs RedConfirmMailPushTask through the launcher and checks, through the mail server, who was
 * mailed. It also checks which push records count as sent at once. The first test loads bills from
 * a data file, then runs the task again on the same store to show that an immediate push happens
 * once. The second test builds its own records around the current whole hour, so the result does
 * not depend on the time the test runs.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.MailServer;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * The red confirmation mail task: push records for the bills waiting for the other side, mailed to
 * the addresses of the org's mail setting at the times it names.
 */
class RedConfirmMailPushTaskTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    /**
     * Only the recipients of mails sent after the baseline are kept. They are sorted so that the
     * order in which records are processed cannot fail the comparison.
     */
    private static List<String> mailedSince(int mails) {
        return MailServer.sent().subList(mails, MailServer.sent().size()).stream().map(m -> m.get("to")).sorted().collect(Collectors.toList());
    }

    @Test
    void mailsTheWaitingBillsToTheSettingsAddressesOnce() throws Exception {
        int mails = MailServer.sent().size();
        Launcher.run("--data", "examples/red-confirm-bills.json", "task", "RedConfirmMailPushTask");

        // Two setting addresses each get one mail, the first mail's body names both waiting bills,
        // and both records are marked pushimm 1.
        assertEquals("[finance@example.com, tax@example.com]", mailedSince(mails).toString());
        String body = MailServer.sent().get(mails).get("body");
        assertTrue(body.contains("20240501000000000091") && body.contains("20240501000000000092"));
        assertEquals(2, Store.find("sim_confirm_mail_record", null).stream().filter(r -> r.getInt("pushimm") == 1).count());

        // sent immediately only once
        mails = MailServer.sent().size();
        // The second run passes no --data and works on the records the first run left behind.
        // Those are already marked, so no mail goes out.
        Launcher.run("task", "RedConfirmMailPushTask");
        assertEquals(0, MailServer.sent().size() - mails);
    }

    @Test
    void dayAndCustomHourSendsAndABadHourSkipsOnlyItsRecord() throws Exception {
        // The current whole hour is both the upload date of c and d and, as text, d's custom hour.
        Date hour = DateUtils.getAWholeHour(null);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(hour);
        String now = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        // Records c and d differ only in the custom hour. c's "nine" is not a number and is
        // skipped on its own, while d, at the current hour, is still mailed. a, at push time 0 and
        // two days old, is mailed; b, at push time 1 and three days old, is not.
        record("a@example.com", ",0,", DateUtils.addDay(hour, -2), null);
        record("b@example.com", ",1,", DateUtils.addDay(hour, -3), null);
        record("c@example.com", ",3,", hour, "nine");
        record("d@example.com", ",3,", hour, now);
        int mails = MailServer.sent().size();

        Launcher.run("task", "RedConfirmMailPushTask");

        assertEquals("[a@example.com, d@example.com]", mailedSince(mails).toString());
    }

    /**
     * Saves one sim_confirm_mail_record with only these four fields set; a null customHour leaves
     * pushtimecustom empty.
     */
    private static void record(String email, String pushTimes, Date uploadDate, String customHour) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_confirm_mail_record");
        record.set("email", email);
        record.set("pushtimes", pushTimes);
        record.set("uploaddate", uploadDate);
        record.set("pushtimecustom", customHour);
        Store.save(new DynamicObject[]{record});
    }
}
