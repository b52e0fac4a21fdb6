/*
 * Backs the invoice query list. It opens a clicked or given invoice in the sim_show_invoice_dialog
 * viewer, checks a selection before voiding or downloading, and opens file-server URLs for layout
 * files. Failed checks show a tip notification or throw KDBizException. listAbolish leaves the
 * iselepaper flag and the serialized write-off parameters in the page cache for the confirm
 * callback named cancelOrRedArInvoice.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询
 */
public class InvoiceQueryControl {

    /**
     * 文件服务器上文件的下载地址：已是完整地址（http开头）的原样返回，否则为文件服务器上该路径的地址（配置 fileserver.url 加路径）
     */
    public static String getFileUrl(Object path) {
        // Null and blank both come back as an empty string; a value starting with http is returned
        // as is, and any other path is resolved through FileUploadUtils.getUrl.
        String url = path == null ? "" : path.toString();
        if (StringUtils.isBlank(url) || url.startsWith("http")) {
            return url;
        }
        return FileUploadUtils.getUrl(url);
    }

    /**
     * 列表发票号码链接：打开所点发票的查看页面
     */
    public static void handleHyperLinkClick(AbstractFormPlugin plugin) {
        BillList billList = plugin.getView().getControl("billlistap");
        Map<String, Object> customParams = new HashMap<>(2);
        // Only the row under the cursor is opened, not every selected row.
        customParams.put("id", billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        ViewUtil.openDialog(plugin, ResManager.loadKDString("发票查看", "InvoiceQueryControl_0", "imc-sim-formplugin"),
                customParams, "sim_show_invoice_dialog", null);
    }

    /**
     * 列表作废：所选发票须为正常状态的纸质发票（含数电纸票），电子发票只能红冲；
     * 发票关联的开票申请单已确认应收时，先确认冲销应收（cancelOrRedArInvoice），否则直接打开作废预览
     */
    public static void listAbolish(AbstractFormPlugin plugin) {
        BillList billList = plugin.getView().getControl("billlistap");
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        // All selected invoices are checked before anything opens. The first failing invoice stops
        // the loop with a tip, so no part of the selection goes on to voiding.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        boolean elePaper = false;
        for (DynamicObject invoice : invoices) {
            String invoiceNo = invoice.getString("invoiceno");
            boolean invoiceElePaper = AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
            // Only status "0", the normal state (transInvoiceStatus maps tax status 01 to it),
            // passes this check.
            if (!"0".equals(invoice.getString("invoicestatus"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票号码[%s]不是正常状态，不能作废",
                        "InvoiceQueryControl_1", "imc-sim-formplugin"), invoiceNo));
                return;
            }
            // An electronic invoice passes only when it is an electronic paper invoice; the others
            // must be reversed with a red invoice instead.
            if (InvoiceUtils.isEtcInvoice(invoice.getString("invoicetype")) && !invoiceElePaper) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票号码[%s]是电子发票，不能作废，请开具红字发票",
                        "InvoiceQueryControl_2", "imc-sim-formplugin"), invoiceNo));
                return;
            }
            // Becomes true as soon as any selected invoice is electronic paper, which later picks
            // the all-electronic preview form.
            elePaper = elePaper || invoiceElePaper;
        }
        if (elePaper) {
            plugin.getPageCache().put("iselepaper", "1");
        }
        // When billPksSize is positive, receivables must be written off. The parameters are then
        // cached for the confirm callback, and this method returns without opening the preview.
        JSONObject param = BotpHelper.cancelOrRedArInvoice(invoices, CancelRedEum.INVALID_INVOICE);
        if (param.getIntValue("billPksSize") > 0) {
            plugin.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
            plugin.getView().showConfirm(ResManager.loadKDString("开票申请单已确认应收，作废发票将冲销开票申请单所关联的财务应收单，是否继续？",
                    "InvoiceQueryControl_3", "imc-sim-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancelOrRedArInvoice", plugin));
            return;
        }
        // On the direct path the cached flag is removed, because the form choice below uses
        // elePaper itself.
        plugin.getPageCache().remove("iselepaper");
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("keys", pks);
        ViewUtil.openDialog(plugin, customParams, elePaper ? "sim_inv_prev_abolish_alle" : "sim_inv_prev_abolish", "msg_inv_abolish");
    }

    /**
     * 打开发票的展示页面（sim_show_invoice_dialog），按发票id、代码和号码定位
     */
    public static void showInvoiceView(AbstractFormPlugin plugin, DynamicObject invoice) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("id", invoice.getPkValue());
        customParams.put("invoicecode", invoice.getString("invoicecode"));
        customParams.put("invoiceno", invoice.getString("invoiceno"));
        ViewUtil.openDialog(plugin, customParams, "sim_show_invoice_dialog", null);
    }

    /**
     * 下载前校验：发票须已开票成功；返回所选发票的版式文件类别，二手车发票为"0"，其余为"1"
     */
    public static Set<String> checkDownLoadData(DynamicObject[] invoices, String action, boolean vehicle) {
        // A LinkedHashSet keeps each category once, in first-seen order. With vehicle true, a
        // used-car invoice followed by an ordinary one gives ["0", "1"]; with vehicle false every
        // invoice yields "1".
        Set<String> types = new LinkedHashSet<>();
        for (DynamicObject invoice : invoices) {
            // The first invoice not issued successfully aborts the whole check, naming its bill
            // number and the action text.
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票%1$s未开票成功，不能%2$s", "InvoiceQueryControl_0",
                        "imc-sim-formplugin"), invoice.getString("billno"), action));
            }
            types.add(vehicle && InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype")) ? "0" : "1");
        }
        return types;
    }

    /**
     * 下载列表所选发票的版式文件（filepath）；有文件可下载时返回 true
     */
    public static boolean download(AbstractListPlugin plugin) {
        return downloadAllEleFile(plugin, "");
    }

    /**
     * 下载列表所选数电发票指定类型的文件（逗号分隔，如 pdf,ofd,xml；字段 TYPEfilepath），类型为空时为版式文件（filepath）
     */
    public static boolean downloadAllEleFile(AbstractListPlugin plugin, String fileTypes) {
        ListSelectedRowCollection rows = plugin.getSelectedRows();
        boolean any = false;
        for (Object pk : rows.getPrimaryKeyValues()) {
            // Invoices are loaded one by one from the entity the list shows; a missing record
            // yields blank paths and is skipped.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pk, ((kd.bos.list.IListView) plugin.getView()).getBillFormId());
            // The limit -1 keeps empty parts. "" gives one empty type and the field filepath,
            // "pdf,ofd" reads pdffilepath and ofdfilepath, and a trailing comma also reads
            // filepath.
            for (String type : fileTypes.split(",", -1)) {
                String path = invoice == null ? "" : invoice.getString(type.trim() + "filepath");
                if (StringUtils.isNotBlank(path)) {
                    // Each non-blank path opens its own URL, so several invoices or types open
                    // several downloads.
                    plugin.getView().openUrl(getFileUrl(path));
                    any = true;
                }
            }
        }
        return any;
    }

    /**
     * 发票版式文件在文件服务器上的地址；fileType 1 ofd、2 pdf、3 xml，未生成时提示未查询到
     */
    public static String queryUrl(DynamicObject invoice, int fileType) {
        // Maps 3 to xml, 2 to pdf and every other value, not just 1, to ofd.
        String extension = fileType == 3 ? "xml" : fileType == 2 ? "pdf" : "ofd";
        String path = kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper.filePath(invoice, extension);
        // The file must exist on the file server; otherwise the exception names the invoice number
        // and the extension.
        if (FileUploadUtils.get(path) == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到发票%1$s的%2$s文件", "InvoiceQueryControl_9",
                    "imc-sim-formplugin"), invoice.getString("invoiceno"), extension));
        }
        return FileUploadUtils.getUrl(path);
    }
}
