/*
 * Replacement for the other module (kd.imc.bdm): limits of the download center. The most files of
 * one download (setting download.limit_zip, 100 when unset) and the most bytes of the invoices'
 * layout files (setting download.limit_size, in MB, 100 when unset; an invoice's filesize in bytes).
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class DownLoadCenterHelper {

    public static void checkLimitDownload(int count, String fileType) {
        int limit = limit("limit_" + fileType);
        if (count > limit) {
            throw new KDBizException(String.format(ResManager.loadKDString("一次最多下载%s张发票", "DownLoadCenterHelper_0", "imc-bdm-common"), limit));
        }
    }

    public static void checkDownloadSize(DynamicObject[] invoices) {
        BigDecimal bytes = BigDecimal.ZERO;
        for (DynamicObject invoice : invoices) {
            bytes = bytes.add(invoice.getBigDecimal("filesize"));
        }
        int limit = limit("limit_size");
        if (bytes.compareTo(BigDecimal.valueOf(limit * 1024L * 1024L)) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("下载的文件不能超过%sMB", "DownLoadCenterHelper_1", "imc-bdm-common"), limit));
        }
    }

    private static int limit(String key) {
        String value = ImcConfigUtil.getValue("download", key);
        return value == null || value.trim().isEmpty() ? 100 : Integer.parseInt(value.trim());
    }

    /** The order numbers as the download center takes them. */
    public static com.alibaba.fastjson.JSONArray getOrderNoJson(String orderNo) {
        com.alibaba.fastjson.JSONArray orderNos = new com.alibaba.fastjson.JSONArray();
        orderNos.add(orderNo);
        return orderNos;
    }

    /** The file (ofd, else pdf) of the invoice of the first order number, from the file store. */
    public static java.io.InputStream getFileFromIsmc(String uuid, com.alibaba.fastjson.JSONArray orderNos) {
        DynamicObject invoice = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "fileurl,pdffileurl",
                new kd.bos.orm.query.QFilter("orderno", "=", orderNos.getString(0)).toArray());
        byte[] file = invoice == null ? null : kd.bos.host.FileServer.get(invoice.getString("fileurl").isEmpty() ? invoice.getString("pdffileurl") : invoice.getString("fileurl"));
        return new java.io.ByteArrayInputStream(file == null ? new byte[0] : file);
    }

    /** The file at the url, from the file store; refused when there is none. */
    public static java.io.InputStream getInputStream(String url) {
        byte[] file = kd.bos.host.FileServer.get(url);
        if (file == null) {
            throw new kd.bos.exception.KDBizException("文件不存在：" + url);
        }
        return new java.io.ByteArrayInputStream(file);
    }
}
