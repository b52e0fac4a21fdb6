/*
 * Supports paper invoice printing on a page. It picks the invoice table by print type, fills the
 * list and totals, fetches printers from the tax device component, builds and sends print
 * requests, and opens the result page. The chosen printer is cached under a key per print type,
 * device and user, and the printer list is kept in the page cache under "printers". A successful
 * print marks the invoice as printed and saves it.
 */
package kd.imc.sim.formplugin.issuing.paperprint.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.helper.PaperPrintHelper;

/**
 * 纸质发票打印
 */
public class PrintInvoiceControl {

    /**
     * 打印类型对应的发票表：机动车发票打印为 sim_vatinvoice_vehicles，其余为 sim_vatinvoice
     */
    public static String getFormId(String printType) {
        return PrintTypeEnum.VEHICLE_PRINT.getType().equals(printType) ? "sim_vatinvoice_vehicles" : "sim_vatinvoice";
    }

    /**
     * 待打印发票列表（entryentity）及合计：张数 invoicecount、价税合计 totalamount
     */
    public static void initListViewAndShowSummation(AbstractFormPlugin plugin, String printType, DynamicObject[] invoices) {
        // The total sums each invoice's totalamount, and the count is the array length, so an
        // empty array gives 0 and 0.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject invoice : invoices) {
            // Each invoice gets a new row, and the returned index directs the five values into
            // that row.
            int row = plugin.getModel().createNewEntryRow("entryentity");
            for (String field : new String[]{"invoicecode", "invoiceno", "invoicetype", "buyername", "totalamount"}) {
                plugin.getModel().setValue(field, invoice.get(field), row);
            }
            total = total.add(invoice.getBigDecimal("totalamount"));
        }
        plugin.getModel().setValue("invoicecount", invoices.length);
        plugin.getModel().setValue("totalamount", total);
    }

    /**
     * 当前用户在该设备上按打印类型选过的打印机的缓存键
     */
    public static String getPrinterNameCacheKey(String printType, String jqbh) {
        // E.g. print type 1, device D1 and user 100 give imc_sim_printer_1_D1_100, so each user
        // keeps a separate choice per device and type.
        return "imc_sim_printer_" + printType + "_" + jqbh + "_" + RequestContext.get().getUserId();
    }

    /**
     * 取税控设备上的打印机：{errcode, description, data: 打印机名称}
     */
    public static JSONObject sendGetPrintMachineRequest(String jqbh, long orgId) {
        // Without a device number no component address can be built, so the call fails early with
        // a message.
        if (jqbh == null || jqbh.isEmpty()) {
            throw new MsgException(ResManager.loadKDString("发票没有税控设备编号", "PrintInvoiceControl_0", "imc-sim-formplugin"));
        }
        JSONObject request = new JSONObject();
        // The request carries only the operation type for listing printers.
        request.put("czlx", ComponentInterfaceTypeEnum.GETPRINTERS.getCzlx());
        return ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(jqbh), request.toJSONString());
    }

    /**
     * 带出打印机：上次选过且仍在的打印机，否则第一台；没有打印机时不能打印
     */
    public static void handleGetPrinterMachineResponse(AbstractFormPlugin plugin, JSONObject response, String printNameCacheKey) {
        JSONArray printers = response.getJSONArray("data");
        // With no printer, the print button is disabled and the method ends before any printer is
        // set.
        if (printers == null || printers.isEmpty()) {
            plugin.getView().setEnable(Boolean.FALSE, "print");
            plugin.getView().showErrorNotification(ResManager.loadKDString("税控设备没有可用的打印机", "PrintInvoiceControl_1", "imc-sim-formplugin"));
            return;
        }
        String cached = CacheHelper.get(printNameCacheKey);
        plugin.getPageCache().put("printers", printers.toJSONString());
        // The cached printer is kept only if the device still lists it; otherwise the first listed
        // printer is used, e.g. cached P2 with list [P1,P3] gives P1.
        plugin.getModel().setValue("printmer", printers.contains(cached) ? cached : printers.getString(0));
    }

    /**
     * 打印进度控件的数据
     */
    public static Map<String, Object> getSendCustomViewData(String printSeq, String invoiceCode, String invoiceNo, String timeFlag, String printType) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("printseq", printSeq);
        data.put("invoicecode", invoiceCode);
        data.put("invoiceno", invoiceNo);
        data.put("timeflag", timeFlag);
        data.put("printtype", printType);
        return data;
    }

    /**
     * 打印组件的请求：打印机、设备、发票代码号码、发票种类和打印类型
     */
    public static JSONObject makeComponentReqJSON(DynamicObject invoice, String printType, String printerName) {
        JSONObject request = new JSONObject();
        request.put("printer_name", printerName);
        request.put("jqbh", invoice.getString("jqbh"));
        request.put("fpdm", invoice.getString("invoicecode"));
        request.put("fphm", invoice.getString("invoiceno"));
        request.put("fplxdm", invoice.getString("invoicetype"));
        // The print type is passed on unchanged.
        request.put("dylx", printType);
        return request;
    }

    /**
     * 发到设备组件打印；打印成功记发票已打印（printflag 1），返回空，否则返回失败原因
     */
    public static String sendPrintInvoiceRequest(String requestData, String componentRequestUrl, DynamicObject invoice) {
        if (componentRequestUrl == null || !componentRequestUrl.matches("https?://(localhost|127\\.0\\.0\\.1)([:/].*)?")) {
            return String.format(ResManager.loadKDString("打印组件地址%s无法访问", "PrintInvoiceControl_2", "imc-sim-formplugin"), componentRequestUrl);
        }
        // The device used comes from the request text, not from the invoice.
        PrintInvoiceDTO print = JSONObject.parseObject(requestData, PrintInvoiceDTO.class);
        ComponentResponse<String> response = PaperPrintHelper.printInvoice(print, print.getJqbh());
        // On failure the invoice is not changed and the component's reason is returned.
        if (!response.isSucess()) {
            return response.getDescription();
        }
        invoice.set("printflag", "1");
        ImcSaveServiceHelper.update(invoice);
        // Null signals success to the caller.
        return null;
    }

    /**
     * 打印结束：打开打印结果页（成功，或缓存里失败的发票）
     */
    public static void jumpShowPrintSuccessOrErrorPage(AbstractFormPlugin plugin, String printErrCacheKey, boolean success) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sim_print_success");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("success", success);
        // Without a cache key only the success flag is passed; with one, the failed invoices and
        // the cached "printErrorMsg" are passed along too.
        if (printErrCacheKey != null) {
            parameter.setCustomParam("error", plugin.getPageCache().get(printErrCacheKey));
            parameter.setCustomParam("errormsg", plugin.getPageCache().get("printErrorMsg"));
        }
        // The callback id lets the plugin recognise when this result page closes.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "sim_print_success"));
        plugin.getView().showForm(parameter);
    }
}
