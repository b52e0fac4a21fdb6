package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ImcConfigUtil;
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
     * 打开发票的展示页面（sim_show_invoice_dialog），按发票id、代码和号码定位
     */
    public static void showInvoiceView(AbstractFormPlugin plugin, DynamicObject invoice) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("id", invoice.getPkValue());
        customParams.put("invoicecode", invoice.getString("invoicecode"));
        customParams.put("invoiceno", invoice.getString("invoiceno"));
        ViewUtil.openDialog(plugin, customParams, "sim_show_invoice_dialog", null);
    }
}
