/*
 * Looks up an invoice's status through AllEleServiceHelper to fill the issue time (kprq) of the
 * response. It asks first with applicant 1, sending the tax number as the seller, and then with
 * applicant 2, sending it as the buyer. It stops at the first successful answer that carries data.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;

/**
 * 收票（入账）信息经乐企查询
 */
public class RimLqptQueryHelper {

    /**
     * 查询发票的入账信息，得开票时间（kprq）。税号先作为销方、再作为购方查询；查不到时开票时间为空
     */
    public InvoiceStatusQueryResponse invoiceAccountingQuery(String taxNo, String invoiceType, String invoiceCode, String invoiceNo, Date issueTime) {
        InvoiceStatusQueryResponse response = new InvoiceStatusQueryResponse();
        // The buyer-side query runs only when the seller-side one fails or returns no data.
        for (String applicant : new String[]{"1", "2"}) {
            JSONObject request = new JSONObject();
            request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_STATUS_QUERY.getRequestPath());
            request.put("applicant", applicant);
            request.put("1".equals(applicant) ? "salerTaxNo" : "buyerTaxNo", taxNo);
            request.put("invoiceType", invoiceType);
            request.put("invoiceCode", invoiceCode);
            request.put("invoiceNo", invoiceNo);
            // The issue date is sent as yyyy-MM-dd.
            request.put("invoiceDate", DateUtils.format(issueTime, "yyyy-MM-dd"));
            AllEleResponseDTO<JSONObject> answer = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
            JSONObject data = answer.getData();
            // When both attempts fail, kprq stays unset and an empty response is returned.
            if (answer.getSuccess() && data != null) {
                // The issueTime text is converted with DynamicObject.toDate.
                response.setKprq(DynamicObject.toDate(data.getString("issueTime")));
                break;
            }
        }
        return response;
    }
}
