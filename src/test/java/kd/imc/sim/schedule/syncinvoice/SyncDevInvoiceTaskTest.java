/*
 * Tests SyncDevInvoiceTask, which stores or updates the invoices that a tax device issued in a
 * date range. sync() runs the task on device-sync.json for one device with a request of tax
 * number, org 101, device number and type, invoice type "-1" and the dates in May. It returns the
 * result's data map, with its count, success and message. Other tests cover the sync dialog,
 * refused devices, and an invoice issued through the queue and then synced back.
 */
package kd.imc.sim.schedule.syncinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.sim.IssueRecords;

class SyncDevInvoiceTaskTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sync(String equipmentNo, String equipmentType) throws Exception {
        // The device number and type are joined into the JSON text as they are, so they must hold
        // no quote or backslash.
        Map<String, Object> result = (Map<String, Object>) Launcher.run("--data", "examples/device-sync.json", "task", "SyncDevInvoiceTask",
                "{\"request\":{\"taxNo\":\"91330100MA2AAAAA1X\",\"orgId\":101,\"equipmentNo\":\"" + equipmentNo + "\",\"equipmentType\":\""
                        + equipmentType + "\",\"invoiceType\":\"-1\",\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-31\"}}").get("result");
        return (Map<String, Object>) result.get("data");
    }

    private static DynamicObject invoice(String invoiceNo) {
        // get(0) throws when no invoice has the number, so each number asked for must be stored.
        return Store.find("sim_vatinvoice", new QFilter("invoiceno", "=", invoiceNo).toArray()).get(0);
    }

    @Test
    void theDevicesInvoicesOfThePeriodAreStoredOrUpdated() throws Exception {
        // Four invoices of the device fall in the range, and all four are stored afterwards.
        assertEquals(4, sync("499000000001", "1").get("invoiceCount"));

        assertEquals(4, Store.find("sim_vatinvoice", null).size());
        // Invoice 31 was already stored, and the sync updates its invoice status to "2".
        assertEquals("2", Store.get("sim_vatinvoice", 31).getString("invoicestatus"));
        assertEquals("ORD-32", invoice("00000005").getString("orderno"));
        DynamicObject blue = invoice("00000001");
        // The first line of the blue invoice is typed "2" and its second line "1".
        assertEquals("2", blue.getDynamicObjectCollection("items").get(0).getString("rowtype"));
        assertEquals("1", blue.getDynamicObjectCollection("items").get(1).getString("rowtype"));
        DynamicObject red = invoice("00000003");
        // The red invoice is marked with issue type "1" and points to the blue invoice 00000002 it
        // reverses.
        assertEquals("1", red.getString("issuetype"));
        assertEquals("00000002", red.getString("originalinvoiceno"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSyncDialogShowsTheJobsResult() throws Exception {
        // The form run follows the steps file against the sync dialog, and the dialog shows a
        // single error when nothing is found.
        Map<String, Object> view = (Map<String, Object>) Launcher.run("--data", "examples/device-sync.json", "form", "sim_invoice_sync", "{}",
                "examples/sync/device-sync-empty.steps").get("view");
        assertEquals(java.util.Collections.singletonList("未查询到同步的发票数据"), view.get("errors"));
    }

    @Test
    void anUnknownDeviceOrAServerWithoutTypeIsRefused() throws Exception {
        Map<String, Object> unknown = sync("499000000009", "1");
        assertEquals(false, unknown.get("success"));
        assertEquals("发票同步失败：设备499000000009不存在", unknown.get("errMsg"));
        // Device type "9" needs a definite invoice type, so a request with "-1" is refused.
        assertEquals("该盘类型需要指定发票种类进行同步", sync("499000000001", "9").get("errMsg"));
        // Neither refused request adds to the two invoices of the example data.
        assertEquals(2, Store.find("sim_vatinvoice", null).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void anInvoiceIssuedOnTheDeviceIsSyncedAsKnown() throws Exception {
        IssueRecords.reset();
        // ORD-1 is issued through the queue on issue-queue.json, so its invoice carries today's
        // date. The sync below asks for today only.
        Launcher.run("--data", "examples/issue-queue.json", "mq", "imc.sim.sim_queue", "[\"ORD-1\"]");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) Launcher.run("task", "SyncDevInvoiceTask",
                "{\"request\":{\"taxNo\":\"91440300MA5F000001\",\"orgId\":100,\"equipmentNo\":\"499000152093\",\"equipmentType\":\"1\","
                        + "\"invoiceType\":\"-1\",\"startDate\":\"" + today + "\",\"endDate\":\"" + today + "\"}}").get("result")).get("data");

        assertEquals(1, result.get("invoiceCount"));
        // The synced invoice is matched to the invoice issued from the queue and not stored again,
        // and the stored total stays four.
        assertEquals(4, Store.find("sim_vatinvoice", null).size());
        DynamicObject issued = Store.get("sim_vatinvoice", 21);
        assertEquals("51", Store.find("taxdevice_invoice", null).get(0).getString("kpzl"));
        // The device number is stored as the issued invoice's code.
        assertEquals("499000152093", issued.getString("invoicecode"));
    }
}
