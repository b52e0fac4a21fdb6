/*
 * Finishes the unaudit operation on invoice-request bills after the transaction. Each bill whose
 * comprehensive status is 01 is set to 11, and then every bill in the operation is written back
 * through ImcSaveServiceHelper, whether or not its status changed.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 反审核
 * @程序逻辑：综合状态为01时更新为11并保存
 *
 */
public class InvoiceOriginalBillUnAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only this field is requested because the after-transaction step reads and writes nothing
        // else.
        e.getFieldKeys().add("comprehensivestatus");
    }

  @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
      DynamicObject[] bills = e.getDataEntities();
      for (final DynamicObject bill : bills) {
          String comprehensivestatus = bill.getString("comprehensivestatus");
          if("01".equals(comprehensivestatus)){
              bill.set("comprehensivestatus","11");
          }
      }
      ImcSaveServiceHelper.update(bills);
    }
}
