package kd.imc.sim.common.helper.allele;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;

/**
 * RPA 通道开具的发票：一次取回同一发票的全部版式文件
 */
public class RpaInvoiceFileHelper {

    public static void rpaFileBatchDownload(AllEleQueryInvoiceRequestDTO request, DynamicObject invoice, List<DynamicObject> invoiceFiles) {
        request.setTaxNo(invoice.getString("salertaxno"));
        request.setInvoiceNo(invoice.getString("invoiceno"));
        for (DynamicObject invoiceFile : invoiceFiles) {
            String fileType = invoiceFile.getString("filetype");
            if ("ofd".equals(fileType)) {
                AllEleInvoiceFileHelper.createOfd(invoice, invoiceFile);
            } else if ("pdf".equals(fileType)) {
                AllEleInvoiceFileHelper.createPdf(invoice, invoiceFile);
            } else if ("xml".equals(fileType)) {
                AllEleInvoiceFileHelper.createXml(invoice, invoiceFile);
            }
        }
    }
}
