package kd.imc.sim.common.helper.allele;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FileServer;
import kd.imc.bdm.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电发票版式文件：按发票生成 ofd、pdf、xml 文件存入文件服务器，文件记录（sim_vatinvoice_file）的
 * 状态按回传方式（local 本地、remote 远程）记在 localfilestatus 或 remotefilestatus：1 成功，-1 生成失败
 */
public class AllEleInvoiceFileHelper {

    public static void createOfd(DynamicObject invoice, DynamicObject invoiceFile) {
        if (create(invoice, invoiceFile, "ofd", "fileurl")) {
            invoice.set("ofdstatus", "1");
        }
    }

    public static void createPdf(DynamicObject invoice, DynamicObject invoiceFile) {
        create(invoice, invoiceFile, "pdf", "pdffileurl");
    }

    public static void createXml(DynamicObject invoice, DynamicObject invoiceFile) {
        create(invoice, invoiceFile, "xml", "xmlfileurl");
    }

    /** 文件在文件服务器上的路径：invoice/开票日期/发票号码.类型 */
    public static String filePath(DynamicObject invoice, String fileType) {
        return "invoice/" + DateUtils.format(invoice.getDate("issuetime"), "yyyyMMdd") + "/" + invoice.getString("invoiceno") + "." + fileType;
    }

    private static boolean create(DynamicObject invoice, DynamicObject invoiceFile, String fileType, String urlField) {
        String statusField = "remote".equals(invoiceFile.getString("callbacktype")) ? "remotefilestatus" : "localfilestatus";
        if (StringUtils.isBlank(invoice.getString("invoiceno")) || invoice.getDate("issuetime") == null) {
            invoiceFile.set(statusField, "-1");
            invoiceFile.set("failreason", "发票号码或开票日期为空，无法生成文件");
            return false;
        }
        String url = FileServer.put(filePath(invoice, fileType), content(invoice, fileType).getBytes(StandardCharsets.UTF_8));
        invoiceFile.set(statusField, "1");
        invoiceFile.set("fileurl", url);
        invoiceFile.set("failreason", "");
        invoice.set(urlField, url);
        return true;
    }

    private static String content(DynamicObject invoice, String fileType) {
        String[] fields = {"invoiceno", "issuetime", "salername", "salertaxno", "buyername", "buyertaxno", "invoiceamount", "totaltax", "totalamount"};
        StringBuilder text = new StringBuilder("xml".equals(fileType) ? "<invoice>" : fileType + ":");
        for (String field : fields) {
            text.append("xml".equals(fileType) ? "<" + field + ">" + invoice.getString(field) + "</" + field + ">" : " " + field + "=" + invoice.getString(field));
        }
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            text.append("xml".equals(fileType) ? "<item>" + item.getString("goodsname") + "," + item.getString("amount") + "</item>"
                    : " item=" + item.getString("goodsname") + "," + item.getString("amount"));
        }
        return text.append("xml".equals(fileType) ? "</invoice>" : "").toString();
    }
}
