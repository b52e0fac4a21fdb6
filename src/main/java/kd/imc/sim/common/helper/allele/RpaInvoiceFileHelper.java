/*
 * Handles the file records of invoices issued through the RPA channel. downloadFile posts one
 * download request per file record to the all-electronic service under the seller tax number and,
 * on success, stores the returned local url. rpaFileBatchDownload instead generates each record's
 * file through AllEleInvoiceFileHelper, choosing the method by filetype.
 */
package kd.imc.sim.common.helper.allele;

import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;

/**
 * RPA渠道（电子税局）开具的数电发票文件
 */
public class RpaInvoiceFileHelper {

    /**
     * 经RPA下载发票的文件到本地：下载成功的文件记录填入本地地址（localfileurl）并记本地文件已生成（localfilestatus 1），
     * 失败的保持原样
     */
    public static void downloadFile(AllEleUpdateInvoiceStatusRequestDTO data, DynamicObject invoice, List<DynamicObject> invoiceFiles) {
        // Each file record gets its own request; a failed response for one record leaves that
        // record unchanged and the loop goes on to the next.
        for (DynamicObject invoiceFile : invoiceFiles) {
            JSONObject request = new JSONObject();
            request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_FILE_DOWNLOAD.getRequestPath());
            request.put("salerTaxNo", invoice.getString("salertaxno"));
            request.put("invoiceNo", invoice.getString("invoiceno"));
            request.put("fileType", invoiceFile.getString("filetype"));
            // The same source url, the request's pdf url, is sent for every file record.
            request.put("fileUrl", data.getPdfUrl());
            AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(invoice.getString("salertaxno"), request, JSONObject.class);
            // Only a successful response changes the record; the local url is read from
            // localFileUrl in the response data.
            if (response.getSuccess()) {
                invoiceFile.set("localfileurl", response.getData().getString("localFileUrl"));
                invoiceFile.set("localfilestatus", "1");
            }
        }
    }

    /**
     * 文件定时任务：RPA 通道的发票一次生成同一发票的全部版式文件
     */
    public static void rpaFileBatchDownload(AllEleQueryInvoiceRequestDTO request, DynamicObject invoice, List<DynamicObject> invoiceFiles) {
        // The tax number and invoice number are written onto the caller's request object before
        // the files are made.
        request.setTaxNo(invoice.getString("salertaxno"));
        request.setInvoiceNo(invoice.getString("invoiceno"));
        // Dispatches on filetype; types other than ofd, pdf and xml are skipped and their status
        // is left as it is.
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
