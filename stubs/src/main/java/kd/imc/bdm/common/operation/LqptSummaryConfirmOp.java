/*
 * Replacement for the other module (kd.imc.bdm): the confirm operation (summary_confirm) of the tax
 * platform's monthly summaries (sim_lqpt_summary): each summary becomes confirmed (summarystatus 1).
 */
package kd.imc.bdm.common.operation;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LqptSummaryConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject summary : e.getDataEntities()) {
            summary.set("summarystatus", "1");
            summary.set("confirmtime", new Date());
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
