/*
 * Handles the data returned when popups opened from the vehicle invoice list are closed. Each
 * method is bound by CallBackAnnotation to one callback key and the CLOSED event, and receives the
 * list plugin and the close event. Each method does nothing when the popup returns null. Otherwise
 * the data becomes an error message, an opened red confirmation page, or is passed on for
 * invalidation handling. The methods share no state.
 */
package kd.imc.sim.formplugin.vehicle.callback;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillListPlugin;

public class VehicleInvoiceListCallBack {

    /**
     * 红冲弹出框回调
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "sim_vehicle_batch_red", callback = CallBackEnum.CLOSED)
    public void redVehicleClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The return data must be a List of strings, one message per entry.
        Object returnData = event.getReturnData();
        if (null != returnData) {
            List<String> mes = (List<String>) returnData;
            // Joins the messages one per line, so ["a","b"] becomes "a", a line separator, then
            // "b". The result is shown as the detail under the "操作失败" title.
            String msg = mes.stream().collect(Collectors.joining(System.lineSeparator()));
            that.getView().showMessage(ResManager.loadKDString("操作失败","VehicleInvoiceListCallBack_0",
                    "imc-sim-formplugin",
                            new Object[0]), msg, MessageTypes.Default);
        }
    }

    @CallBackAnnotation(value = "sim_vehicle_batch_red_alle", callback = CallBackEnum.CLOSED)
    public void redVehicleAllEClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (null != returnData) {
            // The returned map is passed unchanged to openRedConfirmAddPage.
            Map<String, Object> map = (Map<String, Object>) returnData;
            RedConfirmBillListPlugin.openRedConfirmAddPage(that, map);
        }
    }

    /**
     * Opens one red confirmation page for the used-car popup. If a bill already exists for the
     * same original invoice, that bill is opened; otherwise the add page is opened with the
     * returned map.
     */
    @CallBackAnnotation(value = "usedCarCallBackKey", callback = CallBackEnum.CLOSED)
    public void redUsedCarAllEClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (null != returnData) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            // 按原蓝票查询已有的红字确认单
            QFilter filter = new QFilter("originalinvoicecode", "=", map.get("originalinvoicecode"))
                    .and("originalinvoiceno", "=", map.get("originalinvoiceno"))
                    .and("originaletaxinvoiceno", "=", map.get("originaletaxinvoiceno"));
            // All three original-invoice keys must match. Only the primary key of the loaded bill
            // is used afterwards.
            DynamicObject redConfimBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "",
                    filter.toArray());
            if (redConfimBill == null) {
                RedConfirmBillListPlugin.openRedConfirmAddPage(that, map);
            } else {
                RedConfirmBillListPlugin.openRedConfirmPage(that, redConfimBill.getPkValue());
            }
        }
    }

    /**
     * 批量作废
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "sim_vehicle_batch_invalid", callback = CallBackEnum.CLOSED)
    public void invalidClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Non-null return data goes as-is to
        // InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn and is not inspected here.
        if (event.getReturnData() != null) {
            InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(that, event.getReturnData());
        }
    }
}
