/*
 * Runs PushInvoiceTask through the launcher on the records from push-invoices.json, with one
 * request holding three push tasks for one invoice. It checks the returned message, the invoice's
 * push status, the mails sent and the push record. Each test clears the store and loads the
 * records again, because the second test changes config mid-test.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Launcher;
import kd.bos.host.MailServer;
import kd.bos.host.Store;

class PushInvoiceTaskTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Json.load(new String(Files.readAllBytes(Paths.get("examples/push-invoices.json")), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> push(long pk) throws Exception {
        // Each task is a JSON object with escaped quotes, so that the array can sit inside the
        // request string value. The three tasks use types 1, 2 and 3: type 1 lists pdf, ofd and
        // xml, and type 3 names a mail address.
        String task = "{\\\"invoicePk\\\":" + pk + ",\\\"taskType\\\":\\\"%s\\\"%s}";
        String tasks = String.format(task, "1", ",\\\"taskParam\\\":\\\"pdf,ofd,xml\\\"") + "," + String.format(task, "2", "") + ","
                + String.format(task, "3", ",\\\"email\\\":\\\"buyer@example.com\\\"");
        Map<String, Object> result = (Map<String, Object>) Launcher.run("task", "PushInvoiceTask",
                ("{\"request\":\"[" + tasks + "]\"}").replace("\\\\", "\\")).get("result");
        return (Map<String, Object>) result.get("data");
    }

    @Test
    void theInvoicesFilesAreZippedUploadedAndMailedAndThePushRecorded() throws Exception {
        // MailServer keeps mails across tests, so the count is taken first and exactly one new
        // mail is expected.
        int mails = MailServer.sent().size();
        assertEquals("推送成功", push(3000000071L).get("errMsg"));

        assertEquals("2", Store.get("sim_vatinvoice", 3000000071L).getString("pushstatus"));
        assertEquals(mails + 1, MailServer.sent().size());
        // The single push record's first entry is marked 1 for this push.
        DynamicObject record = Store.find("sim_vatinvoice_push_record", null).get(0);
        assertEquals("1", record.getDynamicObjectCollection("entryentity").get(0).getString("epushstatus"));
    }

    @Test
    void missingOrTooSmallFilesStopTheMail() throws Exception {
        // Invoice 72 has no ofd, pdf or xml address. Each missing type gives a line, the mail is
        // not sent and pushstatus becomes 3. Line separators are normalized so the comparison
        // holds on any platform.
        assertEquals("未查询到ofd地址的发票号码：24330000000000000072\n未查询到pdf地址的发票号码：24330000000000000072\n"
                + "未查询到xml地址的发票号码：24330000000000000072", push(3000000072L).get("errMsg").toString().replace(System.lineSeparator(), "\n").trim());
        assertEquals("3", Store.get("sim_vatinvoice", 3000000072L).getString("pushstatus"));

        // Removing imc_config 3 makes the ofd download fail for invoice 71, whose files are
        // otherwise there. Only the first line of the message is compared, and no mail is sent.
        Store.delete("imc_config", new Object[]{3L});
        int mails = MailServer.sent().size();
        assertEquals("下载ofd文件失败的发票号码：24330000000000000071", push(3000000071L).get("errMsg").toString().split("\\R")[0]);
        assertEquals(mails, MailServer.sent().size());
    }
}
