/*
 * Dialog that starts a device invoice sync. Clicking btnok checks that an equipment is chosen,
 * then builds a SyncQueryInvoiceDTO from the equipment and the form's terminal, invoice type and
 * date fields, and hands it to SyncDevInvoiceTask.dispatchDevTask. When the task window closes
 * with action dispatchDevTaskCall, its returned data goes to AbstractJobTask to show the outcome.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.syncinvoice.SyncDevInvoiceTask;

/**
 * 同步税盘发票弹框：确定时按所选设备、发票种类和日期范围发起同步发票任务，任务结束时提示其结果
 */
public class InvoiceSyncPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, though click still checks the key.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject equipment = (DynamicObject) getModel().getValue("equipment");
        if (equipment == null) {
            getView().showTipNotification("请选择税控设备");
            return;
        }
        SyncQueryInvoiceDTO request = new SyncQueryInvoiceDTO();
        request.setEquipmentNo(equipment.getString("number"));
        request.setEquipmentType(equipment.getString("equipmenttype"));
        request.setTaxNo(equipment.getString("taxno"));
        // "org.id" reads the id of the org that the equipment references.
        request.setOrgId(equipment.getLong("org.id"));
        request.setTerminalNo((String) getModel().getValue("terminalno"));
        String invoiceType = (String) getModel().getValue("invoicetype");
        // A blank invoice type is sent as "-1" instead of empty.
        request.setInvoiceType(StringUtils.isBlank(invoiceType) ? "-1" : invoiceType);
        request.setStartDate(kd.imc.bdm.common.util.DateUtils.format((java.util.Date) getModel().getValue("startdate")));
        request.setEndDate(kd.imc.bdm.common.util.DateUtils.format((java.util.Date) getModel().getValue("enddate")));
        SyncDevInvoiceTask.dispatchDevTask(this, request);
    }

    /** 同步任务结束：按任务反馈的结果提示成功或错误 */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A null return is ignored, so nothing is shown.
        if ("dispatchDevTaskCall".equals(event.getActionId()) && event.getReturnData() != null) {
            AbstractJobTask.dispatchTaskCloseCallback(this, event.getReturnData());
        }
    }
}
