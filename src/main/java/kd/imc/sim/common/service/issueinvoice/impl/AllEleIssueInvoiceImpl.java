package kd.imc.sim.common.service.issueinvoice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;

/**
 * 税务服务平台开具类请求的组装
 */
public class AllEleIssueInvoiceImpl {

    /**
     * 由红字确认单组装录入请求：录入方为申请方（2 销方录入，其余购方录入），账户取销方默认账户
     */
    public static AllEleIssueRequestDTO buildIssueInvoide(DynamicObject redConfirm) {
        AllEleIssueRequestDTO request = new AllEleIssueRequestDTO();
        request.setSalerTaxNo(redConfirm.getString("salertaxno"));
        request.setAccount(AllEleAuthHelper.getEleAccount(redConfirm.getString("salertaxno"), true));
        request.salerName = redConfirm.getString("salername");
        request.buyerTaxNo = redConfirm.getString("buyertaxno");
        request.buyerName = redConfirm.getString("buyername");
        request.enterIdentity = "2".equals(redConfirm.getString("applicant")) ? "0" : "1";
        request.originalInvoiceCode = redConfirm.getString("originalinvoicecode");
        request.originalInvoiceNo = redConfirm.getString("originalinvoiceno");
        request.redReason = redConfirm.getString("redreason");
        request.invoiceAmount = redConfirm.getBigDecimal("invoiceamount");
        request.totalTax = redConfirm.getBigDecimal("totaltax");
        request.totalAmount = redConfirm.getBigDecimal("totalamount");
        for (DynamicObject line : redConfirm.getDynamicObjectCollection("items")) {
            AllEleIssueRequestDTO.Item item = new AllEleIssueRequestDTO.Item();
            item.goodsName = line.getString("goodsname");
            item.goodsCode = line.getString("goodscode");
            item.num = line.getBigDecimal("num");
            item.unitPrice = line.getBigDecimal("unitprice");
            item.amount = line.getBigDecimal("amount");
            item.taxRate = line.getBigDecimal("taxrate");
            item.tax = line.getBigDecimal("tax");
            request.items.add(item);
        }
        return request;
    }

    /**
     * 异步开票记录：发票交由通道异步开具时记下流水号、通道与销方税号，由同步开票任务查询结果
     */
    public DynamicObject addAsyncInvoice(DynamicObject invoice, String issueChannel) {
        DynamicObject async = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        async.set("orderno", invoice.getString("orderno"));
        async.set("issuechannel", issueChannel);
        async.set("salertaxno", invoice.getString("salertaxno"));
        async.set("querycount", 0);
        async.set("createdate", new java.util.Date());
        return async;
    }
}
