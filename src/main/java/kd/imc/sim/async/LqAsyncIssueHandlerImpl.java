/*
 * Handles the direct channel: it inherits the order-number polling loop unchanged and adds a
 * helper that copies the number and issue time from an async record onto an invoice, marks the
 * invoice issued and saves it.
 */
package kd.imc.sim.async;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 乐企直连通道的异步开票结果处理
 */
public class LqAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    /**
     * 乐企已开具：发票取异步结果的号码和开票日期，置为开票成功并保存
     */
    public void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice) {
        invoice.set("invoiceno", asyncInvoice.getString("invoiceno"));
        invoice.set("issuetime", asyncInvoice.getDate("issuetime"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        ImcSaveServiceHelper.save(invoice);
    }
}
