package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票界面弹窗关闭后的回填
 */
public class CreateInvoiceViewCloseCallBackControl {

    /** 选中的开票设置（sim_invoice_setting）的销方地址电话、银行账号回填到界面 */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_invoice_setting");
        if (setting != null) {
            view.getModel().setValue("saleraddr", setting.getString("saleraddr"));
            view.getModel().setValue("salerbank", setting.getString("salerbank"));
        }
    }
}
