package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询
 */
public class InvoiceQueryControl {

    /**
     * 文件服务器上文件的下载地址：已是完整地址（http开头）的原样返回，否则为文件服务地址（配置 file.server_url）加下载路径
     */
    public static String getFileUrl(Object path) {
        String url = path == null ? "" : path.toString();
        if (StringUtils.isBlank(url) || url.startsWith("http")) {
            return url;
        }
        return ImcConfigUtil.getValue("file", "server_url") + "/attachment/download.do?path=" + url;
    }

    /**
     * 列表发票号码链接：打开所点发票的查看页面
     */
    public static void handleHyperLinkClick(AbstractFormPlugin plugin) {
        BillList billList = plugin.getView().getControl("billlistap");
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("id", billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        ViewUtil.openDialog(plugin, ResManager.loadKDString("发票查看", "InvoiceQueryControl_0", "imc-sim-formplugin"),
                customParams, "sim_invoice_view", null);
    }

    /**
     * 列表作废：所选发票须为正常状态的纸质发票（含数电纸票），电子发票只能红冲；
     * 发票关联的开票申请单已确认应收时，先确认冲销应收（cancelOrRedArInvoice），否则直接打开作废预览
     */
    public static void listAbolish(AbstractFormPlugin plugin) {
        BillList billList = plugin.getView().getControl("billlistap");
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] invoices = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        boolean elePaper = false;
        for (DynamicObject invoice : invoices) {
            String invoiceNo = invoice.getString("invoiceno");
            boolean invoiceElePaper = AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
            if (!"0".equals(invoice.getString("invoicestatus"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票号码[%s]不是正常状态，不能作废",
                        "InvoiceQueryControl_1", "imc-sim-formplugin"), invoiceNo));
                return;
            }
            if (InvoiceUtils.isEtcInvoice(invoice.getString("invoicetype")) && !invoiceElePaper) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票号码[%s]是电子发票，不能作废，请开具红字发票",
                        "InvoiceQueryControl_2", "imc-sim-formplugin"), invoiceNo));
                return;
            }
            elePaper = elePaper || invoiceElePaper;
        }
        if (elePaper) {
            plugin.getPageCache().put("iselepaper", "1");
        }
        JSONObject param = BotpHelper.cancelOrRedArInvoice(invoices, CancelRedEum.INVALID_INVOICE);
        if (param.getIntValue("billPksSize") > 0) {
            plugin.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
            plugin.getView().showConfirm(ResManager.loadKDString("开票申请单已确认应收，作废发票将冲销开票申请单所关联的财务应收单，是否继续？",
                    "InvoiceQueryControl_3", "imc-sim-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancelOrRedArInvoice", plugin));
            return;
        }
        plugin.getPageCache().remove("iselepaper");
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("keys", pks);
        ViewUtil.openDialog(plugin, customParams, elePaper ? "sim_inv_prev_abolish_alle" : "sim_inv_prev_abolish", "msg_inv_abolish");
    }
}
