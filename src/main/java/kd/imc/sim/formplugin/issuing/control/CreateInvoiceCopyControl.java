/*
 * Starts a copy: the source invoice's head and items fill the page while the page's own serial
 * number is kept, so the copy is issued as a new invoice. Throws if the source invoice is gone.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 复制开票：页面取一张已开发票的单据头与明细，另开一张（新流水号）
 */
public class CreateInvoiceCopyControl {

    public static void initCopyIssueView(AbstractFormPlugin plugin, Object copyIssueId, IDataModel model) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
        if (source == null) {
            throw new KDBizException(ResManager.loadKDString("复制的发票不存在", "CreateInvoiceCopyControl_0", "imc-sim-formplugin"));
        }
        // Read before bindInvoice, which may overwrite orderno, and written back afterwards.
        Object orderNo = model.getValue("orderno");
        CreateInvoiceControl.bindInvoice(plugin, source);
        model.setValue("orderno", orderNo);
    }
}
