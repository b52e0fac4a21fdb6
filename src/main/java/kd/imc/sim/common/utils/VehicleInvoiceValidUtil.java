/*
 * Blocks operations on all-E vehicle and used-car invoices by showing a tip on the form and
 * returning true, so the caller can skip the operation.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 机动车、二手车发票的校验
 */
public class VehicleInvoiceValidUtil {

    /**
     * 数电的机动车、二手车发票不支持该操作时提示；返回是否提示了
     */
    public static boolean showNoSupportTip(DynamicObject invoice, String operation, AbstractFormPlugin plugin) {
        String invoiceType = invoice.getString("invoicetype");
        // && binds first, so any all-E vehicle invoice matches, but a used-car invoice matches
        // only when it is also all-E.
        if (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType) && InvoiceUtils.isAllEInvoice(invoiceType)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号 %1$s 为数电发票，不支持%2$s", "VehicleInvoiceValidUtil_0",
                    "imc-sim-common"), invoice.getString("billno"), operation));
            return true;
        }
        return false;
    }
}
