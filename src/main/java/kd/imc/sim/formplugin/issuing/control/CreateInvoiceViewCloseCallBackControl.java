/*
 * Fills the seller address-phone and bank-account fields on the issuing page after a dialog
 * closes. handleCloseCallBack routes by action id, and handleChooseSaleAddress loads the chosen
 * invoice setting and writes its two fields into the page model.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票界面弹窗关闭后的回填
 */
public class CreateInvoiceViewCloseCallBackControl {

    /** 选了开票设置（sim_invoice_setting）：带出销方地址电话、开户行及账号 */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        // Returns quietly when the dialog was cancelled or returned no row collection. Only the
        // first selected row is read, so a multi-selection fills from one setting.
        if (!(event.getReturnData() instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) event.getReturnData()).isEmpty()) {
            return;
        }
        Object pk = ((ListSelectedRowCollection) event.getReturnData()).get(0).getPrimaryKeyValue();
        // Only the two needed fields are loaded; a missing setting leaves the page as it was.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(pk, "sim_invoice_setting", "saleraddr,salerbank");
        if (setting != null) {
            view.getModel().setValue("saleraddr", setting.getString("saleraddr"));
            view.getModel().setValue("salerbank", setting.getString("salerbank"));
        }
    }

    /**
     * 开票页面打开的页面关闭后：选了销方地址银行配置（close_call_back_seller_bank_addr）时带入销方信息
     */
    public static void handleCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        if ("close_call_back_seller_bank_addr".equals(event.getActionId())) {
            handleChooseSaleAddress(event, plugin.getView());
        }
    }
}
