/*
 * Tests RedConfirmBillDownloadTask and its click in the task list. download() runs the task on
 * red-confirm-download.json with a request of org, identity (seller "0" or buyer "1"), date range
 * and an optional updateHead, and returns the result's data map. The checks then read the stored
 * sim_red_confirm_bill rows and the one sim_red_down_record of the run. click() runs the task list
 * click for a task id without new data, so it works on the store the download left. opened() takes
 * the first form that the click opened.
 */
package kd.imc.sim.schedule.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * The red confirmation download task and its click in the task list, from the launcher on the README's examples.
 */
class RedConfirmBillDownloadTaskTest {

    private static final String DATA = "examples/red-confirm-download.json";

    @BeforeEach
    void empty() {
        Store.clear();
        CacheHelper.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> download(String request) throws Exception {
        // The request is put under a "request" key of the JSON argument, as the task reads it.
        return (Map<String, Object>) result(Launcher.run("--data", DATA, "task", "RedConfirmBillDownloadTask", "{\"request\":" + request + "}")).get("data");
    }

    /**
     * Every test expects exactly one download record.
     */
    private static DynamicObject record() {
        List<DynamicObject> records = Store.find("sim_red_down_record", null);
        assertEquals(1, records.size());
        return records.get(0);
    }

    /** What the task list page showed and opened on the click. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> click(String taskId) throws Exception {
        // Only the view of the click's output is kept: its forms, actions and messages.
        return (Map<String, Object>) Launcher.run("click", "RedConfirmBillDownloadTask", taskId).get("view");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> opened(Map<String, Object> view) {
        return ((List<Map<String, Object>>) view.get("forms")).get(0);
    }

    @Test
    void downloadsTheSellersConfirmationsAndTheClickOpensTheRecord() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "task", "RedConfirmBillDownloadTask",
                "{\"request\":{\"orgId\":101,\"identity\":\"0\",\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-31\"}}");

        // The message reports two bills downloaded successfully.
        assertEquals("下载成功，成功2条", ((Map<?, ?>) result(printed).get("data")).get("errMsg"));
        assertEquals(2, Store.find("sim_red_confirm_bill", null).size());
        // Bill 11 was already stored and takes the downloaded status "04". The only other stored
        // bill is the new one.
        assertEquals("04", Store.get("sim_red_confirm_bill", 11).getString("confirmstatus"));
        // the new bill: amount before tax, tax and total on head and lines, an all-electronic type, an order number
        DynamicObject bill = AutoHandleBusinessTaskTest.bill("33010024051000000001");
        // All amounts of a red confirmation are negative, and total equals amount plus tax: -1500
        // + -195 = -1695 on the head and -1000 + -130 = -1130 on the first line.
        assertEquals("-1500/-195/-1695", bill.getBigDecimal("invoiceamount").intValue() + "/" + bill.getBigDecimal("totaltax").intValue()
                + "/" + bill.getBigDecimal("totalamount").intValue());
        DynamicObject line = bill.getDynamicObjectCollection("items").get(0);
        assertEquals("-1000/-130/-1130", line.getBigDecimal("amount").intValue() + "/" + line.getBigDecimal("tax").intValue()
                + "/" + line.getBigDecimal("taxamount").intValue());
        assertEquals("08xdp", bill.getString("invoicetype"));
        // The new bill is given an order number of 32 characters.
        assertEquals(32, bill.getString("orderno").length());
        // Status "1" marks a finished download, and the record has two entries.
        assertEquals("1", record().getString("downstatus"));
        assertEquals(2, record().getDynamicObjectCollection("items").size());

        // The task id from the download's result is what the click opens. The opened form is the
        // record list, and its first row is the download record.
        Map<String, Object> list = opened(click(String.valueOf(result(printed).get("taskid"))));
        assertEquals("sim_red_down_record", list.get("formId"));
        assertEquals(record().getPkValue(), ((List<Map<String, Object>>) list.get("rows")).get(0).get("id"));
    }

    @Test
    void aRefusedOrEmptyFirstPageEndsTheTask() throws Exception {
        // A start date after the end date is refused. A record is still written, with status "0".
        assertEquals("开始日期不能晚于结束日期",
                download("{\"orgId\":101,\"identity\":\"0\",\"startDate\":\"2024-06-01\",\"endDate\":\"2024-05-31\"}").get("errMsg"));
        assertEquals("0", record().getString("downstatus"));
        // The store is cleared so that record() finds only the second download's record.
        Store.clear();
        assertEquals("当前条件查询无红字确认单",
                download("{\"orgId\":101,\"identity\":\"0\",\"startDate\":\"2024-04-01\",\"endDate\":\"2024-04-30\"}").get("errMsg"));
        assertEquals("1", record().getString("downstatus"));
        // An empty first page ends the task as done (status "1"), and only the bill of the example
        // data is stored.
        assertEquals(1, Store.find("sim_red_confirm_bill", null).size());
    }

    @Test
    void anotherDownloadOfTheTaxNumberHoldsTheLock() throws Exception {
        // The task's lock is keyed by the tax number followed by "sim_red_confirm_bill_down".
        // Holding it here refuses the download, and no record is written.
        try (DLock lock = DLock.create("91330100MA2AAAAA1X" + "sim_red_confirm_bill_down")) {
            lock.tryLock();
            assertEquals("税号91330100MA2AAAAA1X正在下载红字确认单，请下载完成后再进行操作",
                    download("{\"orgId\":101,\"identity\":\"0\",\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-31\"}").get("errMsg"));
        }
        assertEquals(0, Store.find("sim_red_down_record", null).size());
    }

    @Test
    void theDirectChannelDownloadsTheBuyersConfirmations() throws Exception {
        // As buyer on the direct channel, org 102 downloads the bills where it is the buyer. The
        // record keeps channel "1".
        download("{\"orgId\":102,\"identity\":\"1\",\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-31\"}");

        // The downloaded bill is the second stored one, after the bill of the example data.
        DynamicObject bill = Store.find("sim_red_confirm_bill", null).get(1);
        assertEquals("33010024051000000001", bill.getString("number"));
        assertEquals("办公椅", bill.getDynamicObjectCollection("items").get(1).getString("goodsname"));
        assertEquals("1", record().getString("downloadchannel"));
    }

    @Test
    void aHeadUpdateChangesKnownBillsOnly() throws Exception {
        // With updateHead the task only changes bills already stored: bill 11 takes the invoice
        // number and no bill is added. The record is marked as a head update.
        download("{\"orgId\":101,\"identity\":\"0\",\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-31\",\"updateHead\":true}");

        assertEquals(1, Store.find("sim_red_confirm_bill", null).size());
        assertEquals("24330000000000002001", Store.get("sim_red_confirm_bill", 11).getString("invoiceno"));
        assertEquals("1", record().getString("ishead"));
    }

    @Test
    void theClickShowsProgressOfARunningTaskAndNothingForAnEmptyResult() throws Exception {
        // This click loads red-confirm-click.json, which holds tasks 1 to 4 in different states.
        Launcher.run("--data", "examples/red-confirm-click.json", "click", "RedConfirmBillDownloadTask", "1");
        Map<String, Object> running = click("2");
        // The progress page of the running task opens inside the first opened form, and the click
        // also acts on the bill list.
        assertEquals("sch_taskprogress", opened(opened(running)).get("formId"));
        assertEquals("[sim_red_confirm_bill]", running.get("formActions").toString());
        // Task 3 has an empty result, so its click opens no form.
        assertNull(click("3").get("forms"));

        // Task 4 started from a page that has since closed, so its click gives a message instead
        // of a progress form.
        Map<String, Object> closed = click("4");
        assertEquals("[启动任务的页面已经关闭，不能再打开进度界面]", closed.get("messages").toString());
        assertNull(closed.get("forms"));
    }
}
