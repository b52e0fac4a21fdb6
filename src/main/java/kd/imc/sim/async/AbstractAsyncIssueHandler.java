/*
 * Polls the tax platform for the issue result of each pending asynchronous issue record, keyed by
 * the record's order number and sent under the seller's tax number. When the platform answers
 * success and an invoice with the same order number exists, the result is saved onto that invoice
 * and the pending record is deleted. Any other outcome adds one to the record's query count and
 * saves it, so a later pass asks again. The static factory picks the handler by channel. Both
 * choices run this same loop, because the direct-channel subclass does not override
 * handlerInvoice.
 */
package kd.imc.sim.async;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;

/**
 * 异步开票结果处理：向税务平台按流水号查询开具结果，已开具的保存到发票并删除异步记录，未开具的累加查询次数
 */
public abstract class AbstractAsyncIssueHandler implements IAsyncIssueHandler {

    /** 通道的处理器：乐企直连为 LqAsyncIssueHandlerImpl，其余通道共用；各通道的结果都在税务平台按流水号查询 */
    public static IAsyncIssueHandler getAsyncIssueHandler(String issueChannel) {
        // "lqpt" selects the direct-channel subclass. Any other value, including null (equals is
        // called on the literal, so there is no NullPointerException), gets an empty anonymous
        // subclass, because the abstract class cannot be created directly.
        return "lqpt".equals(issueChannel) ? new LqAsyncIssueHandlerImpl() : new AbstractAsyncIssueHandler() {
        };
    }

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        for (DynamicObject async : asyncInvoices) {
            JSONObject request = new JSONObject();
            request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_ISSUE_QUERY.getRequestPath());
            request.put("orderno", async.getString("orderno"));
            AllEleResponseDTO<JSONObject> answer = AllEleServiceHelper.doPost(async.getString("salertaxno"), request, JSONObject.class);
            // If no invoice carries this order number, the result is null, and the record is
            // counted as not done even when the platform answered success.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "*",
                    new QFilter("orderno", "=", async.getString("orderno")).toArray());
            if (answer.getSuccess() && invoice != null) {
                AllEleIssueInvoiceImpl.saveIssueResult(invoice, answer.getData(), answer.getDescription());
                // The pending record is removed only after saveIssueResult returns, so an
                // exception while saving leaves the record in place for the next pass.
                DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("id", "=", async.getPkValue()).toArray());
            } else {
                // Nothing here caps querycount; each failed pass simply adds one.
                async.set("querycount", async.getInt("querycount") + 1);
                ImcSaveServiceHelper.save(async);
            }
        }
    }
}
