/*
 * Shows a QR code that opens the mobile delivery form for one invoice. The invoice id arrives as a
 * custom parameter, and the invoice is loaded and copied into the form model. The mobile URL is
 * then built from the server's base path, the current session's CSRF token, the account id and the
 * invoice's order number.
 */
package kd.imc.sim.formplugin.issuing.invoice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 二维码交付form插件
 */
public class InvoiceQrSendFormPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceQrSendFormPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long invoiceId = (Long) getView().getFormShowParameter().getCustomParam("invoiceId");
        // Without an invoiceId the form stays empty and no QR code URL is set.
        if(invoiceId == null){
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        ModelUtil.setModelValueFromDynamicObject(invoice, this);

        RequestContext context = RequestContext.get();
        String baseUrl = context.getClientFullContextPath();
        // 允许通过配置自定义访问的url
        String configBaseUrl = ImcConfigUtil.getValue("qrCode", "baseUrl");
        if (StringUtils.isNotBlank(configBaseUrl)) {
            try {
                // The URL constructor only checks that the value parses; a malformed configured
                // value is dropped silently and the client context path stays in use.
                new URL(configBaseUrl);
                baseUrl = configBaseUrl;
            } catch (MalformedURLException ignore) {
            }
        }
        // Appends a slash so the page name joins cleanly, e.g. a base ending in /ierp becomes
        // /ierp/mobile.html.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        QRCode qrCode = (QRCode) this.getControl("qrcode");
        // orderNo is the custom parameter name that InvoiceQrSendMobileFormPlugin reads to find
        // the invoice.
        String qrCodeUrl = baseUrl + "mobile.html?" +
                "userId=" + "Guest" +
                "&form=" + "sim_inv_mob_qrcode_send" +
                "&kd_cs_ticket=" + SessionManager.getCSRFTokenValue(context.getGlobalSessionId()) +
                "&accountId=" + context.getAccountId() +
                "&orderNo=" + invoice.getString("orderno");

        qrCode.setUrl(qrCodeUrl);
        if (LOGGER.isInfoEnabled()) {
            // The ticket value is masked so the session token does not reach the log.
            LOGGER.info("qrCodeUrl:{}", qrCodeUrl.replaceAll("kd_cs_ticket=[^&]*", "kd_cs_ticket=***"));
        }
    }

}
