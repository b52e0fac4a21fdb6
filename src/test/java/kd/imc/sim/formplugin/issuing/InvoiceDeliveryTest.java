/*
 * Tests QR code delivery from the list, the invoice form, the mobile form and the qrcodesend
 * operation, and resending by mail and SMS, all through Launcher.run. DATA and view come from
 * InvoiceListsTest, so these runs share that class's data and helper. Store.clear runs before each
 * test. MailServer and SmsServer are not cleared here, so the resend test counts their messages
 * first and compares only what was added.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.InvoiceListsTest.DATA;
import static kd.imc.sim.formplugin.issuing.InvoiceListsTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.MailServer;
import kd.bos.host.SmsServer;
import kd.bos.host.Store;

/**
 * Delivering issued invoices: by QR code (list, form, mobile form and the check of the operation)
 * and again by mail and SMS, run from the launcher on examples/invoices.json.
 */
@SuppressWarnings("unchecked")
class InvoiceDeliveryTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @Test
    void qrCodeOfTheOneChosenAllElectronicInvoiceOpensForTheBuyersPhone() throws Exception {
        Map<String, Object> view = view("list", "sim_vatinvoice_send", "{}", "examples/invoices/qrcode.steps");
        Map<String, Object> form = ((List<Map<String, Object>>) view.get("forms")).get(0);
        // The QR form's qrcode control holds the mobile URL built for invoice 201.
        String url = (String) ((Map<String, Object>) form.get("controls")).get("qrcode");

        // Choosing more than one row gives a tip. The operation result keeps the failure for an
        // invoice without its xml file.
        assertEquals(Arrays.asList("一次仅能选择一条数据进行二维码交付"), view.get("tips"));
        assertEquals("failed [发票号码[24312000000000000202]，xml文件未生成]", ((Map<String, Object>) view.get("operations")).get("qrcodesend"));
        assertEquals(201L, ((Map<String, Object>) form.get("customParams")).get("invoiceId"));
        assertTrue(url.startsWith("http://127.0.0.1/mobile.html?userId=Guest&form=sim_inv_mob_qrcode_send&kd_cs_ticket="), url);
        // The URL begins with the mobile form and a ticket, and ends with the account and invoice
        // 201's order number.
        assertTrue(url.endsWith("&accountId=account&orderNo=ORD-201"), url);
    }

    @Test
    void mobileFormDownloadsAServerFileAsIsAndAStoredFileThroughTheFileStore() throws Exception {
        List<Map<String, Object>> sent = (List<Map<String, Object>>) ((Map<String, Object>) view("form", "sim_inv_mob_qrcode_send",
                "{\"orderNo\":\"ORD-201\"}", "examples/invoices/qrcode-mobile.steps").get("controls")).get("filedownload");

        // A file already on a server keeps its URL as it is, while a stored path goes through the
        // attachment download with a ticket.
        assertEquals("http://localhost/files/201.pdf", sent.get(0).get("url"));
        assertTrue(((String) sent.get(1).get("url")).startsWith("http://127.0.0.1/attachment/download.do?path=invoice%2F201.ofd&kd_cs_ticket="));
        // An unknown order number gives a tip instead.
        assertEquals(Arrays.asList("交付发票不存在"), view("form", "sim_inv_mob_qrcode_send", "{\"orderNo\":\"ORD-999\"}").get("tips"));
    }

    @Test
    void qrSendRefusesAnInvoiceNotAllElectronicOrWithoutItsFiles() throws Exception {
        Map<String, Object> result = (Map<String, Object>) Launcher.run("--data", DATA, "op", "sim_vatinvoice", "qrcodesend", "201", "202", "203", "204").get("result");

        // Of four invoices only 201 passes. The errors keep input order: a missing xml, a type
        // other than all-electronic, and a missing pdf.
        assertEquals(Arrays.asList(201L), result.get("successPkIds"));
        assertEquals(Arrays.asList("发票号码[24312000000000000202]，xml文件未生成", "发票号码[00000203]，只有数电票才可以二维码交付",
                "发票号码[24312000000000000204]，pdf文件未生成"), result.get("errors"));
    }

    @Test
    void resendMailsTheInvoiceWhileSmsWantsAnAllowance() throws Exception {
        // Counts taken before the run, since earlier messages stay on the servers.
        int mails = MailServer.sent().size();
        int texts = SmsServer.sent().size();
        Map<String, Object> view = view("form", "sim_invoice_msg_resend", "{\"pks\":201}", "examples/invoices/resend.steps");
        // Only the mails added by this run are compared.
        List<Map<String, String>> sent = MailServer.sent().subList(mails, MailServer.sent().size());

        // SMS is refused because the allowance is 0, and a malformed address is refused. Two mails
        // still go out, the first with the pdf, ofd and xml attachments.
        assertEquals(Arrays.asList("当前短信余量为0，无法推送短信，请购买短信许可服务后再进行短信推送", "邮箱格式不正确"), view.get("errors"));
        assertEquals(Arrays.asList("请填写手机号和邮箱号至少一项"), view.get("tips"));
        assertEquals("1", view.get("returnData"));
        assertEquals(Arrays.asList("ap@lanhai.cn", "finance@lanhai.cn"), Arrays.asList(sent.get(0).get("to"), sent.get(1).get("to")));
        assertEquals("http://localhost/files/201.pdf,invoice/201.ofd,invoice/201.xml", sent.get(0).get("attachments"));
        // The SMS count is unchanged, so no text was sent.
        assertEquals(texts, SmsServer.sent().size());
    }
}
