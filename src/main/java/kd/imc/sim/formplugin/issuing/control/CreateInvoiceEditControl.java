/*
 * Guards and switches the page for editing a pending invoice. checkIssue rejects missing, issued
 * and in-progress invoices, and clickEdit swaps the edit button for the issue, cancel and save
 * buttons.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 待开发票的编辑
 */
public class CreateInvoiceEditControl {

    /** 只有未开具、不在开具中的待开发票可以编辑后开票 */
    public static void checkIssue(DynamicObject invoice) {
        if (invoice == null) {
            throw new KDBizException(ResManager.loadKDString("待开发票不存在", "CreateInvoiceEditControl_0", "imc-sim-formplugin"));
        }
        // The checks run in order: missing, issued, then underway; any other status passes.
        if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            throw new KDBizException(ResManager.loadKDString("发票已开具，不能编辑", "CreateInvoiceEditControl_1", "imc-sim-formplugin"));
        }
        if (IssueStatusEnum.underway.getCode().equals(invoice.getString("issuestatus"))) {
            throw new KDBizException(ResManager.loadKDString("发票开具中，不能编辑", "CreateInvoiceEditControl_2", "imc-sim-formplugin"));
        }
    }

    public static void clickEdit(AbstractFormPlugin plugin) {
        // Records in the page cache that edit was clicked.
        plugin.getPageCache().put("click_edit", "1");
        plugin.getView().setVisible(Boolean.FALSE, "edit");
        plugin.getView().setVisible(Boolean.TRUE, "openinvoice", "cancel", "btnsave");
    }
}
