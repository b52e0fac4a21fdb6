/*
 * Extends the red confirm upload step. For each red confirm bill returned by the parent, unless
 * its status marks it as not to be invoiced, it builds a pending invoice with
 * RedConfirmBillHelper, saves it and records its order number. Failures are logged per bill and
 * skipped. Subclasses receive the saved invoices reloaded by order number with the fields the MQ
 * submission needs. When the call is on this class itself, or no order numbers were recorded, it
 * returns an empty list.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 到生成待开单
 */
public class BillAutoCreateWaitHandler extends BillAutoUploadRedConfirmHandler {

    private static final Log LOGGER = LogFactory.getLog(BillAutoCreateWaitHandler.class);

    public BillAutoCreateWaitHandler() {
    }

    @Override
    public List<DynamicObject> execute(List<DynamicObject> bills) {
        // 上传红字确认单
        List<DynamicObject> redConfirmList = super.execute(bills);
        List<String> orderNoList = new ArrayList<>(redConfirmList.size());
        for (DynamicObject redConfirm : redConfirmList) {
            try {
                if (!RedConfirmStatusEnum.isNotInvoiceByNumber(redConfirm.getString("confirmstatus"))) {
                    LOGGER.info(String.format("红字确认单流水号[%s]，开始生成待开", redConfirm.getString("orderno")));
                    DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirm);
                    // The invoice is saved before its order number is recorded, so only persisted
                    // invoices are reloaded below.
                    ImcSaveServiceHelper.save(waitInvoice);
                    orderNoList.add(waitInvoice.getString("orderno"));
                }
            } catch (Exception e) {
                LOGGER.error(String.format("红字确认单流水号[%s]，生成待开失败，失败原因[%s]", redConfirm.getString("orderno"), e.getMessage()), e);
            }
        }

        if (this.getClass().equals(BillAutoCreateWaitHandler.class) || CollectionUtils.isEmpty(orderNoList)) {
            return new ArrayList<>(1);
        }
        // Loading with IssueInvoiceMqHelper.submitMqField lets the result go straight to the
        // issuing queue.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                IssueInvoiceMqHelper.submitMqField, OrgHelper.getIdFilter(orderNoList, "orderno").toArray());
        return Arrays.stream(invoices).collect(Collectors.toList());
    }
}
