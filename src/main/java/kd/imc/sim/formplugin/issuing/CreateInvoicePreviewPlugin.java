/*
 * Shows a PDF preview in one of two ways, chosen by the "page" custom parameter when the form is
 * created. For "rim", it opens the rim_file_view form inside the flexpanelap container, passing
 * pdfUrl as "path" with fileType "1" and a close callback keyed by that form id. For any other
 * value, including a missing one, it makes the iframeap control visible and points it at the URL
 * that InvoiceQueryControl.getFileUrl derives from pdfUrl.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

public class CreateInvoicePreviewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if ("rim".equals(formShowParameter.getCustomParam("page"))) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("fileType", "1");
            customParams.put("path", formShowParameter.getCustomParam("pdfUrl"));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey("flexpanelap");

            String formId = "rim_file_view";

            param.setFormId(formId);
            CloseCallBack closeCallBack = new CloseCallBack(this, formId);
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
        } else {
            getView().setVisible(Boolean.TRUE, "iframeap");
            IFrame iframe = getView().getControl("iframeap");
            iframe.setSrc(InvoiceQueryControl.getFileUrl(formShowParameter.getCustomParam("pdfUrl")));
        }
    }
}
