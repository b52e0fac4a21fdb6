/*
 * Shows the invoices issued by the workbench. The event name selects which cached id list is read,
 * and the details go back under that same event name.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;

/**
 * 数电工作台开票结果页签
 */
public class AllEBillIssueResultTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /** 开出的蓝票（result/positive/showDetail）或红票（result/negative/showDetail） */
    public void showDetail(AbstractFormPlugin plugin, String args) {
        // eventName comes from the base class. Names containing "negative" read the red invoice
        // ids that negativeIssue cached.
        boolean negative = eventName.contains("negative");
        updateCustomControl(plugin, BillIssueResultTabCustomEvent.details(AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(plugin,
                negative ? "redInvoiceIdPks" : "invoiceIdPks").toArray()), eventName);
    }
}
