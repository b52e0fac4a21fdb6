package kd.imc.sim.async;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 异步开票结果处理：按通道查询已提交发票的开具结果
 */
public interface IAsyncIssueHandler {

    /**
     * @param asyncInvoices 异步开票记录（sim_async_issue_invoice）
     */
    void handlerInvoice(List<DynamicObject> asyncInvoices);
}
