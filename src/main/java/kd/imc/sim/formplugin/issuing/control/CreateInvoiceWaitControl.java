/*
 * Turns a pending invoice into an edited copy and saves it from the issuing page. batchEditSave
 * loads the pending invoice whose id is cached under invoiceBatchFid and has
 * batchEditBuildInvoiceDynamicObject merge the page header and cached items onto a copy. It then
 * saves the copy, clears the batchSave cache flag and returns "success" to the parent.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 待开发票在开票页面编辑
 */
public class CreateInvoiceWaitControl {

    /**
     * 待开发票按页面组织：mode 1（编辑后开票）单据头取页面、明细取页面缓存的明细（有时）；mode 0（作废重开）原样沿用
     */
    public static DynamicObject batchEditBuildInvoiceDynamicObject(AbstractFormPlugin plugin, IFormView view, DynamicObject waitInvoice, int mode) {
        // Works on a copy so the loaded record keeps its values; any mode other than 1 returns
        // that copy unchanged.
        DynamicObject invoice = waitInvoice.copy();
        if (mode == 1) {
            for (String field : ViewBuildInvoiceHelper.HEAD_FIELDS) {
                invoice.set(field, view.getModel().getValue(field));
            }
            String items = plugin.getPageCache().get("issueItemData");
            // Item data is merged only when the page cached some; with a blank cache the copy
            // keeps the lines it was loaded with.
            if (StringUtils.isNotBlank(items)) {
                ViewBuildInvoiceHelper.fillItems(invoice, items);
            }
        }
        return invoice;
    }

    /** 保存页面对待开发票的修改，回到待开发票列表 */
    public void batchEditSave(AbstractFormPlugin plugin) {
        DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(plugin.getPageCache().get("invoiceBatchFid"), "sim_vatinvoice");
        ImcSaveServiceHelper.save(batchEditBuildInvoiceDynamicObject(plugin, plugin.getView(), waitInvoice, 1));
        plugin.getPageCache().remove("batchSave");
        plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CreateInvoiceWaitControl_0", "imc-sim-formplugin"));
        plugin.getView().returnDataToParent("success");
    }
}
