package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票页面打开的页面关闭后的处理
 */
public class CreateInvoiceViewCloseCallBackControl {

    /**
     * "close_call_back_seller_bank_addr"：选定的销方地址银行配置（sim_invoice_setting）带入销方地址电话与开户行及账号
     */
    public static void handleCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        if ("close_call_back_seller_bank_addr".equals(event.getActionId()) && event.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
            if (rows.isEmpty()) {
                return;
            }
            DynamicObject setting = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_invoice_setting");
            if (setting != null) {
                plugin.getModel().setValue("saleraddr", setting.getString("address"));
                plugin.getModel().setValue("salerbank", setting.getString("bank"));
            }
        }
    }
}
