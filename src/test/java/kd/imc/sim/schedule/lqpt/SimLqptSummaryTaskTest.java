/*
 * Runs SimLqptSummaryTask on lqpt-summary.json and checks the sim_lqpt_summary rows it leaves: one
 * per enterprise, with counts and sums of blue and red invoices. A second test runs the task again
 * without data, so it works on the store of the first run plus one summary for last month. It then
 * checks that an open summary is confirmed only before the 13th of the month. The store is cleared
 * before each test.
 */
package kd.imc.sim.schedule.lqpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class SimLqptSummaryTaskTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void summarisesTheIssuedInvoicesOfTheMonthPerEnterprise() throws Exception {
        Launcher.run("--data", "examples/lqpt-summary.json", "task", "SimLqptSummaryTask");

        // Summaries are found by their enterprise, here 301.
        List<DynamicObject> a = Store.find("sim_lqpt_summary", new QFilter("epinfo", "=", 301L).toArray());
        assertEquals(1, a.size());
        assertEquals(2, a.get(0).getInt("bluenum"));
        // equals on BigDecimal also compares scale, so the stored sum must be exactly 300.01 with
        // two decimals.
        assertEquals(new BigDecimal("300.01"), a.get(0).getBigDecimal("blueamount"));
        assertEquals(1, a.get(0).getInt("rednum"));
        // compareTo ignores scale, so -6.5 and -6.50 both pass.
        assertEquals(0, new BigDecimal("-6.50").compareTo(a.get(0).getBigDecimal("redtax")));
        // No summary is left with id 1, and the one with id 2 holds 5 blue invoices, so exactly
        // two summaries exist in all.
        assertNull(Store.get("sim_lqpt_summary", 1));
        assertEquals(5, Store.get("sim_lqpt_summary", 2).getInt("bluenum"));
        assertEquals(2, Store.find("sim_lqpt_summary", null).size());
    }

    @Test
    void beforeThe13thLastMonthsOpenSummariesAreConfirmed() throws Exception {
        Launcher.run("--data", "examples/lqpt-summary.json", "task", "SimLqptSummaryTask");
        DynamicObject old = Store.newObject("sim_lqpt_summary");
        old.set("org", 101L);
        old.set("summarymonth", java.sql.Date.valueOf(LocalDate.now().minusMonths(1).withDayOfMonth(1)));
        old.set("summarystatus", "0");
        Store.save(new DynamicObject[]{old});

        // No --data here, so the task runs on what the first run and the saved summary left in the
        // store.
        Launcher.run("task", "SimLqptSummaryTask");

        // The expected status follows today's date: "1" (confirmed) when the day of the month is 1
        // to 12, otherwise "0" (still open).
        String expected = LocalDate.now().getDayOfMonth() < 13 ? "1" : "0";
        assertEquals(expected, Store.get("sim_lqpt_summary", old.getPkValue()).getString("summarystatus"));
    }
}
