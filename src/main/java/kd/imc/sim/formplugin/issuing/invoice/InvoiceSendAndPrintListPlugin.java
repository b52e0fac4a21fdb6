/*
 * Adds QR-code delivery to the VAT invoice send-and-print list. A click on qrcodesend is stopped
 * unless exactly one row is selected. After the operation succeeds, the id of that invoice is
 * passed as invoiceId to the sim_invoice_qrcode_send dialog, which is the parameter
 * InvoiceQrSendFormPlugin reads.
 */
package kd.imc.sim.formplugin.issuing.invoice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.AbstractVatInvoiceListPlugin;

public class InvoiceSendAndPrintListPlugin extends AbstractVatInvoiceListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("qrcodesend".equals(evt.getItemKey())) {                                // 二维码交付
            BillList billList = (BillList) this.getView().getControl("billlistap");
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues.length != 1) {                                     // 一次仅可以操作一张发票
                getView().showTipNotification(ResManager.loadKDString("一次仅能选择一条数据进行二维码交付",
                        "InvoiceSendAndPrintListPlugin_0", "imc-sim-formplugin"));
                // Cancelling here stops the operation from running, so afterDoOperation never sees
                // a qrcodesend on several rows.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("qrcodesend".equals(afterDoOperationEventArgs.getOperateKey())) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A failed or missing result opens nothing.
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            List<Object> invoiceIdList = operationResult.getSuccessPkIds();
            Map<String, Object> param = new HashMap<>(4);
            // Only the first successful key is used; the single-row check before the click makes
            // it the selected invoice.
            param.put("invoiceId", invoiceIdList.get(0));
            ViewUtil.openDialog(this, param, "sim_invoice_qrcode_send", "sim_invoice_qrcode_send");
        }
    }
}
