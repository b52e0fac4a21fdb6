package kd.imc.sim.async;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.service.TaxPlatformInvoices;

/**
 * 异步开票结果处理：按流水号到税务平台的发票池查询开具结果，已开具的保存到发票并删除异步记录，
 * 未开具的累加查询次数
 */
public abstract class AbstractAsyncIssueHandler implements IAsyncIssueHandler {

    /** 通道的处理器：乐企直连为 LqAsyncIssueHandlerImpl，其余通道共用 */
    public static IAsyncIssueHandler getAsyncIssueHandler(String issueChannel) {
        return "lqpt".equals(issueChannel) ? new LqAsyncIssueHandlerImpl() : new AbstractAsyncIssueHandler() {
        };
    }

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        for (DynamicObject async : asyncInvoices) {
            DynamicObject issued = BusinessDataServiceHelper.loadSingle(TaxPlatformInvoices.INVOICES, "*",
                    new QFilter("orderNo", "=", async.getString("orderno")).toArray());
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "*",
                    new QFilter("orderno", "=", async.getString("orderno")).toArray());
            if (issued != null && invoice != null) {
                invoice.set("invoicecode", issued.getString("invoiceCode"));
                invoice.set("invoiceno", issued.getString("invoiceNo"));
                invoice.set("issuetime", DateUtils.handleDate(issued.getString("invoiceDate")));
                invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
                ImcSaveServiceHelper.save(invoice);
                DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("id", "=", async.getPkValue()).toArray());
            } else {
                async.set("querycount", async.getInt("querycount") + 1);
                ImcSaveServiceHelper.save(async);
            }
        }
    }
}
