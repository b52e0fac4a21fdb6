/*
 * Prints paper invoices from the sim_paper_print form through the launcher. It checks what reached
 * the print device, the print flags written to the store and the progress control's last entry. A
 * second case, with the tax device offline, ends with only an error and a disabled print button.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.InvoiceListsTest.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;
import kd.imc.bdm.lqpt.service.PrintDevice;

/**
 * Printing paper invoices on their tax device's printer (sim_paper_print), run from the launcher
 * on examples/invoices.json.
 */
@SuppressWarnings("unchecked")
class InvoicePrintTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @Test
    void chosenInvoicesArePrintedInNumberOrderAndMarkedPrinted() throws Exception {
        // PrintDevice.printed() is not emptied by Store.clear, so its size is taken first, and
        // only the entries added after it are compared.
        int printed = PrintDevice.printed().size();
        Map<String, Object> out = Launcher.run("--data", DATA, "form", "sim_paper_print", "{\"keys\":[207,203],\"type\":\"1\",\"invoicetype\":\"007\"}",
                "examples/invoices/print.steps");
        List<Map<String, Object>> invoices = (List<Map<String, Object>>) ((Map<String, Object>) out.get("store")).get("sim_vatinvoice");
        List<Map<String, Object>> progress = (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) out.get("view")).get("controls")).get("epnamequery");

        // The keys were given as 207, 203, yet 203 is printed first, so printing follows invoice
        // number order rather than key order.
        assertEquals(Arrays.asList("499000000001/HP LaserJet: 031001900104-00000203", "499000000001/HP LaserJet: 031001900104-00000207"),
                PrintDevice.printed().subList(printed, printed + 2));
        // The flags are read by position in the store's invoice list: index 2 for 203 and index 6
        // for 207.
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(invoices.get(2).get("printflag"), invoices.get(6).get("printflag")));
        // Only the last progress entry is checked; its timeflag of "0" marks the end state the
        // steps leave behind.
        assertEquals("0", progress.get(progress.size() - 1).get("timeflag"));
    }

    @Test
    void invoiceOfADeviceThatIsNotOnlineCanNotBePrinted() throws Exception {
        // Invoice 205 belongs to a device that is not online, so fetching the printer list fails
        // before anything is printed.
        Map<String, Object> view = (Map<String, Object>) Launcher.run("--data", DATA, "form", "sim_paper_print",
                "{\"keys\":[205],\"type\":\"1\",\"invoicetype\":\"004\"}", "examples/invoices/print.steps").get("view");

        assertEquals(Arrays.asList("获取打印机列表失败:499000000002 errMsg:设备499000000002不在线"), view.get("errors"));
        assertEquals(false, ((Map<String, Object>) view.get("enabled")).get("print"));
        // the disabled print button takes no click: the print control stays hidden
        assertEquals(false, ((Map<String, Object>) view.get("visible")).get("epnamequery"));
    }
}
