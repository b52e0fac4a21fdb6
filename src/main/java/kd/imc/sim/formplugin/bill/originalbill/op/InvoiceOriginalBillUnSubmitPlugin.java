/*
 * Prepares the unsubmit operation on invoice-request bills before the transaction. It moves
 * comprehensive status 12 back to 11 and saves every bill in the batch through
 * ImcSaveServiceHelper, changed or not.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 撤销提交
 * @程序逻辑：综合状态为12时更新为11并保存
 *
 */
public class InvoiceOriginalBillUnSubmitPlugin extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalBillUnSubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the status field is loaded, since it is the single value this plugin reads and
        // sets.
        e.getFieldKeys().add("comprehensivestatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();

        // A null or empty batch returns before the update call, so nothing is saved.
        if (arr == null || arr.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : arr) {
            String comprehensivestatus = dynamicObject.getString("comprehensivestatus");
            // 12 is the value the submit operation sets from 11; bills in any other status are
            // saved unchanged.
            if("12".equals(comprehensivestatus)){
                dynamicObject.set("comprehensivestatus","11");
            }
        }
        ImcSaveServiceHelper.update(arr);

    }
}
