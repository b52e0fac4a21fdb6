/*
 * Handles the reconciliation summary list. The close button is hidden when data is created.
 * Clicking an invoice-number link finds the clicked entry inside its summary record and checks
 * that the entry's invoice still exists. It then opens that invoice's view, or shows a tip when
 * the invoice is gone.
 */
package kd.imc.sim.formplugin.report.reconciliation;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

public class InvoiceReconciliationSumPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏关闭按钮
        HiddenButtonHelper.hideClose(this, "close");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the platform's default link action so that only the lookup below decides what
        // opens.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = this.getView().getControl("billlistap");
        // The selected row gives the key of the summary header, and the click event's current row
        // gives the key of the clicked entry; both are needed because the entries live inside the
        // header record.
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object itemPK = event.getCurrentRow().getEntryPrimaryKeyValue();
        if ("invoiceno".equals(fieldName)) {
            // Loads the whole summary so that its entry collection can be searched; links on any
            // other field fall through and open nothing.
            DynamicObject check = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "sim_reconciliation_sum");
            DynamicObjectCollection checkCollect = check.getDynamicObjectCollection("sim_reconciliation_item");
            // Only the first entry whose key equals the clicked key is used; if no entry matches,
            // nothing is shown.
            checkCollect.stream().filter(dy -> Objects.equals(dy.getPkValue(),itemPK)).findFirst().ifPresent(item -> {
                // This lookup by the entry's invoiceid serves only to test whether the invoice
                // still exists.
                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                        new QFilter("id", "=", item.getLong("invoiceid")).toArray());
                // 查看时 校验发票是否被删除
                if (invoiceDynamicObject == null) {
                    //  查询发票不存在或已被删除
                    getView().showTipNotification(ResManager.loadKDString("发票不存在或已被删除", "InvoiceReconciliationSumPlugin_0", "imc-sim-formplugin"));
                    return;
                }
                // Reloads the found invoice by its primary key through the entity-name overload
                // before passing it to the invoice view.
                invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(invoiceDynamicObject.getPkValue(), "sim_vatinvoice");
                InvoiceQueryControl.showInvoiceView(this, invoiceDynamicObject);
            });
        }

    }
}
