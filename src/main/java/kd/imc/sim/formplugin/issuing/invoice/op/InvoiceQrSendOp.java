/*
 * Checks each invoice selected for QR-code delivery and records an error for each one that does
 * not qualify. The operation first loads the five fields listed below. Its validator then requires
 * an all-electronic invoice type as judged by InvoiceUtils and non-blank ofd, pdf and xml URLs. It
 * also requires that every non-JPG row for the invoice number in sim_vatinvoice_file has a
 * generated-status of "1".
 */
package kd.imc.sim.formplugin.issuing.invoice.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;

public class InvoiceQrSendOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("invoicetype");
        e.getFieldKeys().add("invoiceno");
        e.getFieldKeys().add("fileurl");
        e.getFieldKeys().add("pdffileurl");
        e.getFieldKeys().add("xmlfileurl");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject invoice = dataEntity.getDataEntity();
                    String invoiceNo = invoice.getString("invoiceno");
                    // The else-if chain reports at most one of these four errors per invoice, and
                    // the file query runs only after all four pass.
                    if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票号码[%s]，只有数电票才可以二维码交付", "InvoiceQrSendOp_0", "imc-sim-formplugin"), invoiceNo));
                    } else if (StringUtils.isBlank(invoice.getString("fileurl"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票号码[%s]，ofd文件未生成", "InvoiceQrSendOp_1", "imc-sim-formplugin"), invoiceNo));
                    } else if (StringUtils.isBlank(invoice.getString("pdffileurl"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票号码[%s]，pdf文件未生成", "InvoiceQrSendOp_2", "imc-sim-formplugin"), invoiceNo));
                    } else if (StringUtils.isBlank(invoice.getString("xmlfileurl"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票号码[%s]，xml文件未生成", "InvoiceQrSendOp_3", "imc-sim-formplugin"), invoiceNo));
                    } else {
                        // every non-JPG file of the invoice must have been generated at its storage location
                        DynamicObjectCollection invoiceFiles = QueryServiceHelper.query("sim_vatinvoice_file", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"), new QFilter("invoiceno", "=", invoiceNo).and("filetype", "!=", FileType.JPG.getFileExtension()).toArray());
                        // No matching rows means no error, so an invoice without file records
                        // passes.
                        if (invoiceFiles.size() != 0) {
                            for (DynamicObject invoiceFile : invoiceFiles) {
                                String fileType = invoiceFile.getString("filetype");
                                // Which status column is checked depends on callbacktype: "local"
                                // rows use localfilestatus, while any other value, null included,
                                // uses remotefilestatus.
                                if ("local".equals(invoiceFile.getString("callbacktype"))) {
                                    // Only the exact string "1" passes, so a null or any other
                                    // status adds an error.
                                    if (!"1".equals(invoiceFile.getString("localfilestatus"))) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票号码[%1$s]，%2$s文件未生成", "InvoiceQrSendOp_4", "imc-sim-formplugin"), invoiceNo, fileType));
                                    }
                                } else {
                                    // Each failing row adds its own message, so one invoice can
                                    // collect several errors, one per file type.
                                    if (!"1".equals(invoiceFile.getString("remotefilestatus"))) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票号码[%1$s]，%2$s文件未生成", "InvoiceQrSendOp_4", "imc-sim-formplugin"), invoiceNo, fileType));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
