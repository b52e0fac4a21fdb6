/*
 * Last step of the automatic issuing chain. It runs every earlier step through the parent
 * handlers, then submits all returned pending invoices to the issuing queue in one call and hands
 * the same list back.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 上传待开单
 */
public class BillAutoIssueHandler extends BillAutoCreateWaitHandler {

    private static final Log LOGGER = LogFactory.getLog(BillAutoIssueHandler.class);

    @Override
    public List<DynamicObject> execute(List<DynamicObject> bills) {
        List<DynamicObject> waitInvoiceList = super.execute(bills);
        // An empty list, whether from failures or from no input, skips the submission.
        if (CollectionUtils.isNotEmpty(waitInvoiceList)) {
            LOGGER.info("开始提交开票");
            IssueInvoiceMqHelper.submitInvoice2MQ(waitInvoiceList.toArray(new DynamicObject[0]));
        }
        return waitInvoiceList;
    }
}
