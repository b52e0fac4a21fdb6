package kd.imc.sim.schedule.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * The automatic tasks (bdm_auto_task) run from the launcher on examples/auto-tasks.json, its dates made today's.
 */
class AutoHandleBusinessTaskTest {

    @BeforeEach
    void empty() {
        // The store and the cache are emptied, so a run flag left in the cache cannot stop the
        // next test's run.
        Store.clear();
        CacheHelper.clear();
    }

    /** The example with TODAY, DAY and OTHERDAY (tomorrow's day of month) filled in. */
    static String data() throws Exception {
        LocalDate today = LocalDate.now();
        // "DAY" is replaced only inside its quotes, so TODAY and OTHERDAY are not hit. On
        // 2024-05-31, OTHERDAY becomes 1, TODAY becomes 2024-05-31 and "DAY" becomes "31".
        String text = new String(Files.readAllBytes(Paths.get("examples/auto-tasks.json")), StandardCharsets.UTF_8)
                .replace("OTHERDAY", String.valueOf(today.plusDays(1).getDayOfMonth()))
                .replace("TODAY", today.toString()).replace("\"DAY\"", "\"" + today.getDayOfMonth() + "\"");
        // The text is written under target because --data takes a path. Each call overwrites the
        // same file.
        Path file = Files.createDirectories(Paths.get("target")).resolve("test-auto-tasks.json");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    static DynamicObject bill(String number) {
        List<DynamicObject> found = Store.find("sim_red_confirm_bill", new QFilter("number", "=", number).toArray());
        // The bill number is the failure message, so a missing or doubled bill is named.
        assertEquals(1, found.size(), number);
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> operations(Map<String, Object> printed) {
        // This assumes the printed result holds its operations as a list of maps.
        return (List<Map<String, Object>>) ((Map<String, Object>) printed.get("result")).get("operations");
    }

    @Test
    void runsTheEnabledTasksInTypeOrder() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", data(), "task", "AutoHandleBusinessTask");

        // 1: the known bill takes the platform's state; 5: new ones for 101 and (direct channel) 102, none for unauthorized 103
        assertEquals("04", bill("33010024052000000002").getString("confirmstatus"));
        assertEquals("24330000000000002001", bill("33010024052000000002").getString("invoiceno"));
        assertEquals(2, bill("33010024051000000001").getDynamicObjectCollection("items").size());
        assertEquals(102L, bill("31000024052200000003").getLong("org"));
        // Seven bills in all: those of the data file and those the run downloaded.
        assertEquals(7, Store.find("sim_red_confirm_bill", null).size());
        // 2: the buyer confirms the seller's bill; a bill unknown to the platform is refused and left
        assertEquals("04", bill("44030024052300000004").getString("confirmstatus"));
        assertEquals("03", bill("31000024052200000003").getString("confirmstatus"));
        List<Map<String, Object>> operations = operations(printed);
        // Operations are read by position, so an added or reordered operation shifts these
        // indexes.
        assertEquals("红字确认单[44030024052500000007]不存在", operations.get(1).get("message"));
        // 0: the org's confirmed, unissued bills where it is the seller, in one batch
        assertEquals("issue", operations.get(2).get("operation"));
        // The batch holds bill 12 from the data file, then the bill downloaded in this run.
        assertEquals("[12, " + bill("33010024051000000001").getPkValue() + "]", operations.get(2).get("ids").toString());
        assertEquals("101", ((Map<?, ?>) operations.get(2).get("variables")).get("sellerOrgPk"));
        // the downloaded bill is issued: a red invoice of its amounts and number, of the type its blue invoice gives;
        // the blue invoice and its lines go down by it
        DynamicObject red = Store.find("sim_vatinvoice", new QFilter("infocode", "=", "33010024051000000001").toArray()).get(0);
        assertEquals("0", red.getString("issuestatus"));
        // intValue drops the fraction, so only the whole part of each amount is checked.
        assertEquals(-954, red.getBigDecimal("totalamount").intValue());
        assertEquals("10xdp", red.getString("invoicetype"));
        assertEquals(red.getString("invoiceno"), bill("33010024051000000001").getString("invoiceno"));
        DynamicObject blue = Store.get("sim_vatinvoice", 31);
        assertEquals(600, blue.getBigDecimal("remainredamount").intValue());
        assertEquals(300, blue.getDynamicObjectCollection("items").get(0).getBigDecimal("itemremainredamount").intValue());
        assertEquals(18, blue.getDynamicObjectCollection("items").get(0).getBigDecimal("itemremainredtax").intValue());
        // 3 waits for its day; 4 makes one import task for the enterprise of 101 and its child 104
        List<DynamicObject> imports = Store.find("sim_his_inv_data_import", null);
        assertEquals(1, imports.size());
        assertEquals("2", imports.get(0).getString("datatype"));
        assertEquals(2, imports.get(0).getDynamicObjectCollection("entryentity").size());
        // push records of bills no longer waiting for confirmation are gone
        assertEquals(1, Store.find("sim_confirm_mail_record", null).size());
        // The run's flag is gone once it ends, so a following run is not stopped.
        assertEquals(null, CacheHelper.get("AutoHandleBusinessTaskCache"));
    }
}
