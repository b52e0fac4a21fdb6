/*
 * Opens a single sim_vatinvoice record for viewing when the form is created. The record is found
 * from the id, order number, or invoice number and code passed in. When ofdstatus is "1" the
 * invoice's PDF goes into the iframeap control. Otherwise a detail form opens inside the
 * flexpanelap container. For invoices that are neither all-electronic nor electronic-paper, after
 * the detail form opens, a background task either pushes the invoice to the ismc service or syncs
 * it back from there, decided by its upload status. Both display paths hide the iframe whenever
 * they open a form in its place.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.util.IsmcToken;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.helper.allele.RpaInvoiceFileHelper;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查看页面插件
 */
public class InvoiceShowPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(InvoiceShowPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Null when no passed key matches a record. The error notification then ends the method,
        // so no form opens and no push or sync runs.
        DynamicObject invoiceDynamicObject = this.queryInvoiceDynamicObject();
        if (invoiceDynamicObject == null) {
            getView().showErrorNotification(ResManager.loadKDString("发票不存在", "InvoiceShowPlugin_0", "imc-sim-formplugin"));
            return;
        }
        // An ofdstatus of "1" shows only the PDF view, and the early return also skips the
        // background push or sync below.
        if (Objects.equals(invoiceDynamicObject.get("ofdstatus"), "1")) {
            this.showInvoicePDFImage(invoiceDynamicObject);
            return;
        }

        this.jumpShowInvoiceView(invoiceDynamicObject);
        // All-electronic and electronic-paper invoices stop after the detail form opens, so they
        // are never pushed or synced here.
        if (InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype")) || AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper"))) {
            return;
        }
        // Buyer type "8" is the only excluded value; any other buyer type, including null, passes
        // this check.
        ImmutableSet<String> buyerTypeSet = ImmutableSet.of("8");
        // An upload status of "2" skips the background work entirely. Any other value, including
        // null, continues as long as the buyer type is not excluded.
        if (!"2".equals(invoiceDynamicObject.get("uploadismcstatus")) && !buyerTypeSet.contains(invoiceDynamicObject.getString("buyertype"))) {
            // 异步推送或同步发票
            ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick", () -> {
                // A non-empty status other than "0" syncs from ismc by order number; an empty or
                // "0" status pushes the whole record instead. For example, "1" leads to a sync and
                // null leads to a push.
                if (!StringUtils.isEmpty(invoiceDynamicObject.getString("uploadismcstatus")) && !"0".equals(invoiceDynamicObject.get("uploadismcstatus"))) {
                    logger.info("InvoiceQuery sync ismc invoice");
                    ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderno", invoiceDynamicObject.getString("orderno"));
                    jsonObjects.add(jsonObject);
                    // The sync call gets a one-element list whose only field is orderno, and null
                    // as its second argument.
                    InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                } else {
                    logger.info("InvoiceQuery push invoice to ismc");
                    // The lambda captures the already loaded record, so the push works on the same
                    // object this page displays.
                    ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoiceDynamicObject, true);
                }
            });
        }
    }

    /**
     * Tries the keys in a fixed order. A positive id loads directly; otherwise orderno is used;
     * otherwise invoiceno paired with invoicecode. Returns null when none of these keys is present
     * or no row matches.
     */
    private DynamicObject queryInvoiceDynamicObject() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long id = BigDecimalUtil.transDecimal(customParams.get("id")).longValue();
        // An id of 0 or below falls through to the order-number and invoice-number lookups.
        if (id > 0) {
            return BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice");
        } else {
            if (customParams.get("orderno") != null) {
                // Only the id column is queried here; the full record is then loaded by that id so
                // every field is available to the callers.
                DynamicObject idObject = QueryServiceHelper.queryOne("sim_vatinvoice", "id", new QFilter("orderno", QCP.equals, customParams.get("orderno").toString()).toArray());
                if (idObject == null) {
                    return null;
                }
                return BusinessDataServiceHelper.loadSingle(idObject.get("id"), "sim_vatinvoice");
            }

            Object invoiceNo = customParams.get("invoiceno");
            Object invoiceCodeObject = customParams.get("invoicecode");
            if (invoiceNo != null) {
                QFilter filter1 = new QFilter("invoiceno", QCP.equals, invoiceNo.toString());
                // A missing invoicecode becomes an empty string, so {invoiceno: "123"} matches
                // only rows whose invoice code equals "".
                String invoiceCode = invoiceCodeObject == null ? "" : invoiceCodeObject.toString();
                QFilter filter2 = new QFilter("invoicecode", QCP.equals, invoiceCode);
                DynamicObject idObject = QueryServiceHelper.queryOne("sim_vatinvoice", "id",
                        new QFilter[]{filter1, filter2});
                if (idObject == null) {
                    return null;
                }
                return BusinessDataServiceHelper.loadSingle(idObject.get("id"), "sim_vatinvoice");
            }
        }
        return null;
    }

    /**
     * 展示图片
     * @param dynamicObject 发票
     */
    public void showInvoicePDFImage(DynamicObject dynamicObject) {
        IFrame iframe = (IFrame) this.getView().getControl("iframeap");
        // All-electronic invoices go through their own file lookup and never reach the
        // configuration-based branches below.
        if(InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype"))) {
            showAllEInvoice(iframe, dynamicObject);
            return;
        }

        Map<String, String> paramMap = ImcConfigUtil.getValue("bdm_ismc_config");
        // An empty bdm_ismc_config picks the direct PDF-URL path; any configured entry switches to
        // the ismc invoice page instead.
        if (paramMap.isEmpty()) {
            //aws
            String pdfFileUrl = dynamicObject.getString("pdffileurl");
            if (StringUtils.isNotBlank(pdfFileUrl)) {
                // 地址替换
                iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
            } else {
                // Without a PDF URL the iframe keeps no source and only this tip is shown.
                this.getView().showTipNotification("pdf not generated");
            }
            return;
        }

        String lsh = dynamicObject.getString("orderno");
        String taxNo = dynamicObject.getString("salertaxno");
        // 特殊票种为02时取买方税号
        if ("02".equals(dynamicObject.getString("specialtype"))) {
            taxNo = dynamicObject.getString("buyertaxno");
        }

        IsmcToken ismcToken = new IsmcToken();
        // The tax number goes in as path and the order number as id. The resulting relative URL is
        // passed to IsmcToken.getRequestUrl, and its result becomes the iframe source.
        String url = "/index.html?userId=Guest&formId=dim_invoice_show&path=" + taxNo + "&id=" + lsh;

        iframe.setSrc(ismcToken.getRequestUrl(url));

    }

    /**
     * 显示全电发票
     * @param iframe iframe
     * @param invoice 发票
     */
    private void showAllEInvoice(IFrame iframe, DynamicObject invoice) {
        String pdfFileUrl = invoice.getString("pdffileurl");
        // A blank URL leaves the iframe unset and shows no message.
        if (StringUtils.isBlank(pdfFileUrl)) {
            return;
        }

        // A URL not starting with "http" is treated as a stored file path. It opens in the rim
        // file viewer when that form exists, and otherwise through a file URL in the iframe.
        if (!pdfFileUrl.startsWith("http")) {

            if (!showPdfRim(pdfFileUrl)) {
                // 本地下载的文件
                iframe.setSrc(InvoiceQueryControl.getFileUrl(pdfFileUrl));
            }
        } else {
            // For remote URLs, look for a stored PDF file record of the same invoice number. When
            // the issue time is known, the search is limited to one day either side; an invoice
            // issued on the 10th matches file records from the 9th through the 11th.
            QFilter qFilter = new QFilter("invoiceno", QCP.equals, invoice.getString("invoiceno"))
                    .and("filetype", QCP.equals, FileType.PDF.getFileExtension());
            Date issueTime = invoice.getDate("issuetime");
            if (issueTime != null) {
                qFilter.and("issuetime", QCP.large_equals, DateUtils.addDay(issueTime, -1))
                        .and("issuetime", QCP.less_equals, DateUtils.addDay(issueTime, 1));
            }
            DynamicObject invoiceFile = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_file", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"), qFilter.toArray());
            if (invoiceFile == null) {
                // With no file record, the remote URL is shown after AwsFpyService rewrites it.
                iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
            } else {
                String localFileUrl = invoiceFile.getString("localfileurl");
                if (StringUtils.isNotBlank(localFileUrl)) {
                    if (!showPdfRim(localFileUrl)) {
                        // 本地下载的文件
                        iframe.setSrc(InvoiceQueryControl.getFileUrl(invoiceFile.getString("localfileurl")));
                    }
                } else {
                    // Only the "rpa" issue channel gets an on-the-spot download attempt. Other
                    // channels, or a download that sets no local path, fall back to the rewritten
                    // remote URL.
                    if ("rpa".equals(invoiceFile.getString("issuechannel"))) {
                        AllEleUpdateInvoiceStatusRequestDTO data = new AllEleUpdateInvoiceStatusRequestDTO();
                        data.setPdfUrl(invoice.getString("pdffileurl"));
                        RpaInvoiceFileHelper.downloadFile(data, invoice, Collections.singletonList(invoiceFile));
                        if (StringUtils.isNotBlank(invoiceFile.getString("localfileurl"))) {
                            // Saving the new local path lets a later view take the local-file
                            // branch without downloading again.
                            ImcSaveServiceHelper.update(invoiceFile);
                            iframe.setSrc(InvoiceQueryControl.getFileUrl(invoiceFile.getString("localfileurl")));
                            return;
                        }
                    }
                    iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
                }
            }
        }
    }

    /**
     * Returns true only when the path is non-empty, does not start with "http", and rim_file_view
     * metadata exists. In that case it opens that form in flexpanelap with fileType "1" and the
     * path, then hides the iframe. On false, the caller must set the iframe itself.
     */
    private boolean showPdfRim(String url) {
        if (!StringUtils.isEmpty(url) && !url.startsWith("http") && MetadataUtil.exists("rim_file_view")) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("fileType", "1");
            customParams.put("path", url);
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey("flexpanelap");
            param.setFormId("rim_file_view");
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_file_view");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
            getView().setVisible(Boolean.FALSE, "iframeap");
            return true;
        }
        return false;
    }

    /**
     * 查看打开窗口
     * @param invoiceDynamicObject 发票
     */
    public void jumpShowInvoiceView(DynamicObject invoiceDynamicObject) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        // The target form receives only the record's primary key, under the key "id".
        map.put("id", invoiceDynamicObject.getPkValue());
        String invoiceType = invoiceDynamicObject.getString("invoicetype");
        // The roll-paper invoice type uses its own form; every other type starts from the standard
        // form.
        String formId = InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType) ? "sim_vatinvoice_show_roll" : "sim_vatinvoice_show";
        String specialType = invoiceDynamicObject.getString("specialtype");
        // Special types "06" and "07" take the txf form and return early, so they override both
        // the roll form and the all-electronic form.
        if ("06".equals(specialType) || "07".equals(specialType)) {
            formId = "sim_vatinvoice_show_txf";
            openDialog(ResManager.loadKDString("发票查看", "InvoiceShowPlugin_1", "imc-sim-formplugin"), map, formId, true);
            return;
        }
        // 全电发票采用新的展示页面
        formId = InvoiceUtils.isAllEInvoice(invoiceType) ?  "sim_vatinvoice_show_all" : formId;
        // Reached for every other special type, after the all-electronic check may have replaced
        // the form id.
        openDialog(ResManager.loadKDString("发票查看", "InvoiceShowPlugin_1", "imc-sim-formplugin"), map, formId, true);
    }

    /**
     * 打开页面
     * @param titleName 标题
     * @param customParams 参数
     * @param formId 页面id
     * @param isShowTitle 是否显示标题
     */
    public void openDialog(String titleName, Map<String, Object> customParams, String formId, boolean isShowTitle) {
        // 隐藏iframe
        getView().setVisible(false, "iframeap");
        // The iframe is hidden first, so the opened form stands in its place inside flexpanelap. A
        // blank title keeps the form's default caption, and null parameters set none.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        if (!StringUtils.isEmpty(titleName)) {
            formShowParameter.setCaption(titleName);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");

        if (customParams != null) {
            formShowParameter.setCustomParams(customParams);
        }
        formShowParameter.setShowTitle(isShowTitle);
        this.getView().showForm(formShowParameter);
    }
}
