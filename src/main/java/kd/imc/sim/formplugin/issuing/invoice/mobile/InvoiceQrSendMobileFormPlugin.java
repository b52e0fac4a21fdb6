/*
 * Mobile page reached from the delivery QR code: it finds the invoice by the orderNo custom
 * parameter, fills the form from it, and lets the user download the invoice file in one of three
 * forms. Each button key without its _btn suffix names the model field that holds the file
 * location. The buttons therefore depend on afterCreateNewData having copied those fields from the
 * invoice first.
 */
package kd.imc.sim.formplugin.issuing.invoice.mobile;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.invoice.InvoiceQrSendFormPlugin;

public class InvoiceQrSendMobileFormPlugin extends AbstractMobFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceQrSendFormPlugin.class);
    /**
     * Each key must be a model field name followed by _btn, because click keeps only the part
     * before the first underscore.
     */
    public static final ImmutableSet<String> BUTTON_KEY = new ImmutableSet.Builder<String>()
            .add("fileurl_btn")
            .add("pdffileurl_btn")
            .add("xmlfileurl_btn")
            .build();

    @Override
    public void registerListener(EventObject e) {
        for (String key : BUTTON_KEY) {
            addClickListeners(key);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject invoice = getInvoice();
        // When no invoice matches the order number, a tip shows for 2000 milliseconds and the
        // model stays empty.
        if (invoice == null) {
            getView().showTipNotification(ResManager.loadKDString("交付发票不存在",
                    "InvoiceSendAndPrintMobileFormPlugin_0", "imc-sim-formplugin"), 2000);
            return;
        }
        ModelUtil.setModelValueFromDynamicObject(invoice, this);
    }

    private DynamicObject getInvoice() {
        String orderNo = (String) getView().getFormShowParameter().getCustomParam("orderNo");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("qrCode交付的流水号是:{}", orderNo);
        }
        // All properties of sim_vatinvoice are loaded so that setModelValueFromDynamicObject has
        // every field to copy, including the file locations.
        return BusinessDataServiceHelper.loadSingle(
                "sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                new QFilter("orderno", "=", orderNo).toArray());
    }

    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        if (BUTTON_KEY.contains(control.getKey())) {
            // For example, pdffileurl_btn splits to pdffileurl, the model field read next.
            String fileKey = control.getKey().split("_")[0];
            downloadFile((String) getModel().getValue(fileKey));
        }
    }

    private void downloadFile(String fileUrl) {
        // A value not starting with http is taken as an attachment path and turned into a download
        // URL that carries the session CSRF ticket.
        if (!fileUrl.startsWith("http")) {
            fileUrl = UrlService.getAttachmentDownloadUrl(fileUrl) +
                    "&kd_cs_ticket=" + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        }
        // Config qrCode type 1 opens the URL directly; any other value sends it to the
        // filedownload HTML control as a download event with errCode 0000.
        if ("1".equals(ImcConfigUtil.getValue("qrCode", "type"))) {
            getView().openUrl(fileUrl);
        } else {
            Map<String, Object> param = new HashMap<>(4);
            param.put("errCode", "0000");
            param.put("eventKey", "download");
            param.put("url", fileUrl);
            ViewUtil.bindDataToHtml(this, param, "filedownload");
        }
    }

}
