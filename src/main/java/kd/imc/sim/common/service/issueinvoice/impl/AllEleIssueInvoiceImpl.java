/*
 * Talks to the tax service platform for issuing. buildIssueInvoide turns a red confirmation bill
 * into a request DTO, and buildRequest turns an invoice into the issue JSON. issue posts that JSON
 * and, on success, calls saveIssueResult. saveIssueResult stores the returned code, number and
 * date, sets the blue red balances, saves the invoice and writes back to source bills.
 * addAsyncInvoice prepares an unsaved tracking record for an invoice issued asynchronously.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 税务服务平台开具：开具类请求的组装，发票的开具与结果保存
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
        // applicant 2 gives enterIdentity 0; every other value, blank included, gives 1.
        request.enterIdentity = "2".equals(redConfirm.getString("applicant")) ? "0" : "1";
        request.originalInvoiceCode = redConfirm.getString("originalinvoicecode");
        request.originalInvoiceNo = redConfirm.getString("originalinvoiceno");
        request.redReason = redConfirm.getString("redreason");
        request.invoiceAmount = redConfirm.getBigDecimal("invoiceamount");
        request.totalTax = redConfirm.getBigDecimal("totaltax");
        request.totalAmount = redConfirm.getBigDecimal("totalamount");
        // Each confirmation row becomes one request item in the same order and carries only these
        // seven fields.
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

    private static final Log LOGGER = LogFactory.getLog(AllEleIssueInvoiceImpl.class);

    /**
     * These header keys are sent under the same names. A field left out of this list is not sent
     * to the platform.
     */
    private static final String[] HEAD_FIELDS = {"orderno", "invoicetype", "issuetype", "salertaxno", "salername",
        "buyername", "buyertaxno", "buyeraddr", "buyerbank", "invoiceamount", "totaltax", "totalamount", "remark",
        "drawer", "jqbh", "terminalno", "iselepaper", "specialtype", "originalinvoicecode", "originalinvoiceno"};

    /**
     * Fields sent for each item row, under the same names.
     */
    private static final String[] ITEM_FIELDS = {"goodsname", "specification", "unit", "num", "unitprice", "amount",
        "taxrate", "tax", "goodscode"};

    /**
     * 开具一张发票；成功返回 SUCCESS（respData 为开具结果），失败返回平台的错误描述
     */
    public MsgResponse issue(DynamicObject invoice) {
        AllEleResponseDTO<JSONObject> answer = AllEleServiceHelper.doPost(invoice.getString("salertaxno"), buildRequest(invoice), JSONObject.class);
        // On failure nothing on the invoice is changed or saved, and the platform description is
        // returned.
        if (!answer.getSuccess()) {
            LOGGER.info(String.format("开票失败_%s: %s", invoice.getString("orderno"), answer.getDescription()));
            return new MsgResponse(ErrorType.FAIL.getCode(), answer.getDescription(), null);
        }
        // The result is saved before respData is built, so respData carries the new code, number
        // and issue time.
        saveIssueResult(invoice, answer.getData(), answer.getDescription());
        return new MsgResponse(ErrorType.SUCCESS.getCode(), answer.getDescription(), IssueInvoiceService.respData(invoice));
    }

    /** 保存开具结果（发票代码、号码、开票日期，状态开票成功，蓝票的可红冲余额）并回写来源单据 */
    public static void saveIssueResult(DynamicObject invoice, JSONObject data, String description) {
        invoice.set("invoicecode", data.getString("invoicecode"));
        invoice.set("invoiceno", data.getString("invoiceno"));
        invoice.set("issuetime", data.getDate("issuetime"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        // setBlueInvoiceItemRedPrice also checks for invoicestatus 0 before it fills red balances.
        invoice.set("invoicestatus", "0");
        invoice.set("result", description);
        // 蓝票可红冲的余额：全部
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        ImcSaveServiceHelper.save(invoice);
        // Write-back runs after the save and uses the invoice with its new code and number.
        IssuedInvoiceWriteBackHelper.writeBackIssuedInvoice(invoice);
    }

    /** 开票请求：开具接口，发票头与明细 */
    public static JSONObject buildRequest(DynamicObject invoice) {
        JSONObject request = new JSONObject(true);
        // The issue interface path travels inside the request body under request_path, as in the
        // red vehicle request.
        request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_ISSUE.getRequestPath());
        for (String field : HEAD_FIELDS) {
            request.put(field, invoice.get(field));
        }
        JSONArray items = new JSONArray();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            JSONObject line = new JSONObject(true);
            for (String field : ITEM_FIELDS) {
                line.put(field, item.get(field));
            }
            items.add(line);
        }
        request.put("items", items);
        return request;
    }

    /**
     * 异步开票记录：发票交由通道异步开具时记下流水号、通道与销方税号，由同步开票任务查询结果
     */
    public DynamicObject addAsyncInvoice(DynamicObject invoice, String issueChannel) {
        // The record is only created in memory; saving it is left to the caller.
        DynamicObject async = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        async.set("orderno", invoice.getString("orderno"));
        async.set("issuechannel", issueChannel);
        async.set("salertaxno", invoice.getString("salertaxno"));
        // querycount starts at 0 for the later result queries.
        async.set("querycount", 0);
        async.set("createdate", new Date());
        return async;
    }
}
