/*
 * Builds the layout for fully digital invoices and writes an invoice's ofd, pdf and xml files to
 * the file server. createOfd, createPdf and createXml all go through create. create checks the
 * invoice number and issue date, builds the text with content, uploads it under the path from
 * filePath, and records the result on the file record. The status field it writes depends on the
 * file record's callbacktype: remote writes remotefilestatus and any other value writes
 * localfilestatus; 1 means uploaded and -1 means refused. createFullDigitalEInvoice works
 * separately and lays out the title, head lines and item lines of a FullDigitalEInvoice.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电发票版式文件：版式的取数与版式；按发票生成 ofd、pdf、xml 文件存入文件服务器，文件记录（sim_vatinvoice_file）的
 * 状态按回传方式（local 本地、remote 远程）记在 localfilestatus 或 remotefilestatus：1 成功，-1 生成失败
 */
public class AllEleInvoiceFileHelper {

    /**
     * 版式文件的取数：发票本身（销方税号为空时取给定税号）
     */
    public static DynamicObject getAcquisitionData(DynamicObject invoice, String salerTaxNo) {
        DynamicObject data = invoice.copy();
        // Only an empty seller tax number is replaced with the given one; a non-empty one is kept
        // as it stands.
        if (data.getString("salertaxno").isEmpty()) {
            data.set("salertaxno", salerTaxNo);
        }
        return data;
    }

    /** 数电发票版式：标题、购销方、明细与合计 */
    public static FullDigitalEInvoice createFullDigitalEInvoice(DynamicObject invoice) {
        FullDigitalEInvoice eInvoice = new FullDigitalEInvoice();
        // The special-invoice type code gets the VAT special title; every other type, including an
        // empty one, gets the ordinary title.
        eInvoice.setTitle(InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoice.getString("invoicetype"))
                ? "电子发票（增值税专用发票）" : "电子发票（普通发票）");
        eInvoice.getHeadLines().add("发票号码: " + invoice.getString("invoiceno") + "  流水号: " + invoice.getString("orderno"));
        eInvoice.getHeadLines().add("购买方: " + invoice.getString("buyername") + "  " + invoice.getString("buyertaxno"));
        eInvoice.getHeadLines().add("销售方: " + invoice.getString("salername") + "  " + invoice.getString("salertaxno"));
        // Each entry row gives one item line, with fields joined by two spaces: name, quantity,
        // unit price, amount, tax rate, tax.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            eInvoice.getItemLines().add(String.join("  ", item.getString("goodsname"), plain(item.getBigDecimal("num")),
                    plain(item.getBigDecimal("unitprice")), plain(item.getBigDecimal("amount")), plain(item.getBigDecimal("taxrate")),
                    plain(item.getBigDecimal("tax"))));
        }
        // The totals line is added after the item loop and the drawer line after it, so these two
        // always end the item lines.
        eInvoice.getItemLines().add("合计: " + plain(invoice.getBigDecimal("invoiceamount")) + "  税额: "
                + plain(invoice.getBigDecimal("totaltax")) + "  价税合计: " + plain(invoice.getBigDecimal("totalamount")));
        eInvoice.getItemLines().add("开票人: " + invoice.getString("drawer"));
        return eInvoice;
    }

    private static String plain(BigDecimal value) {
        // Drops trailing zeros without exponent notation, e.g. 13.0000 gives 13, and 100.00 gives
        // 100 rather than 1E+2.
        return value.stripTrailingZeros().toPlainString();
    }

    public static void createOfd(DynamicObject invoice, DynamicObject invoiceFile) {
        // Only the ofd file, once uploaded, sets the invoice's ofdstatus to 1; pdf and xml change
        // only their own url field on the invoice.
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
        // Files are grouped by issue day in yyyyMMdd form, then named by invoice number and type,
        // e.g. invoice/<yyyyMMdd>/12345678.ofd.
        return "invoice/" + DateUtils.format(invoice.getDate("issuetime"), "yyyyMMdd") + "/" + invoice.getString("invoiceno") + "." + fileType;
    }

    private static boolean create(DynamicObject invoice, DynamicObject invoiceFile, String fileType, String urlField) {
        // Any callbacktype other than remote, including an empty one, writes the local status.
        String statusField = "remote".equals(invoiceFile.getString("callbacktype")) ? "remotefilestatus" : "localfilestatus";
        // The path needs both the number and the date, so if either is missing nothing is uploaded
        // and the record gets -1 and a reason.
        if (StringUtils.isBlank(invoice.getString("invoiceno")) || invoice.getDate("issuetime") == null) {
            invoiceFile.set(statusField, "-1");
            invoiceFile.set("failreason", "发票号码或开票日期为空，无法生成文件");
            return false;
        }
        // The content is encoded as UTF-8 and uploaded under filePath; the returned url is kept on
        // both the file record and the invoice.
        String url = FileUploadUtils.uploadBytes(filePath(invoice, fileType), invoice.getString("invoiceno") + "." + fileType,
                content(invoice, fileType).getBytes(StandardCharsets.UTF_8));
        invoiceFile.set(statusField, "1");
        // The file record always takes the url in fileurl, whatever the type; the invoice takes it
        // in the type-specific urlField.
        invoiceFile.set("fileurl", url);
        // Clears any reason left by an earlier failed attempt.
        invoiceFile.set("failreason", "");
        invoice.set(urlField, url);
        return true;
    }

    private static String content(DynamicObject invoice, String fileType) {
        // Header values are written in this fixed order, and item rows follow them.
        String[] fields = {"invoiceno", "issuetime", "salername", "salertaxno", "buyername", "buyertaxno", "invoiceamount", "totaltax", "totalamount"};
        // xml gives <invoice><invoiceno>..</invoiceno>...<item>name,amount</item></invoice>; other
        // types give one line such as "pdf: invoiceno=.. issuetime=.. item=name,amount".
        StringBuilder text = new StringBuilder("xml".equals(fileType) ? "<invoice>" : fileType + ":");
        for (String field : fields) {
            text.append("xml".equals(fileType) ? "<" + field + ">" + escapeXml(invoice.getString(field)) + "</" + field + ">" : " " + field + "=" + invoice.getString(field));
        }
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            text.append("xml".equals(fileType) ? "<item>" + escapeXml(item.getString("goodsname")) + "," + escapeXml(item.getString("amount")) + "</item>"
                    : " item=" + item.getString("goodsname") + "," + item.getString("amount"));
        }
        return text.append("xml".equals(fileType) ? "</invoice>" : "").toString();
    }

    private static String escapeXml(String value) {
        // Only &, < and > are escaped, so text stays inside its element; quotes are left as they
        // are.
        return StringUtils.replaceEach(value, new String[]{"&", "<", ">"}, new String[]{"&amp;", "&lt;", "&gt;"});
    }
}
