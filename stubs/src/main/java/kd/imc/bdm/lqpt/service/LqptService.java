/*
 * Replacement for the other module (kd.imc.bdm): the direct (lqpt) channel to the tax platform. A
 * request goes to the platform's replacement (TaxPlatform) in its own names; the answer comes back
 * as an LqptResponse with the typed data. Another request (a query given as JSON in the direct
 * channel's names, its request_path among them) goes to the platform's direct face (TaxPlatform.lqpt);
 * its answer's data stays JSON in those names, with the count of all elements of a page.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;

public class LqptService {

    public LqptResponse send(Object request) {
        if (!(request instanceof RedConfirmBillApplyRequest) && !(request instanceof RedConfirmBillConfirmRequest)) {
            JSONObject answer = TaxPlatform.lqpt((JSONObject) JSON.toJSON(request));
            return new LqptResponse(answer.getString("errcode"), answer.getString("description"), answer.get("data"),
                    answer.getIntValue("totalElement"));
        }
        JSONObject call = new JSONObject();
        String taxNo;
        if (request instanceof RedConfirmBillApplyRequest) {
            RedConfirmBillApplyRequest apply = (RedConfirmBillApplyRequest) request;
            taxNo = apply.nsrsbh;
            call.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
            call.put("enterIdentity", apply.lrfsf);
            call.put("salerTaxNo", apply.xsfnsrsbh);
            call.put("salerName", apply.xsfmc);
            call.put("buyerTaxNo", apply.gmfnsrsbh);
            call.put("buyerName", apply.gmfmc);
            call.put("originalInvoiceCode", apply.lzfpdm);
            call.put("originalInvoiceNo", apply.lzfphm);
            call.put("invoiceAmount", apply.hzcxje);
            call.put("totalTax", apply.hzcxse);
            call.put("redReason", apply.chyydm);
            JSONArray items = new JSONArray();
            for (RedConfirmDetailResponse.Mx mx : apply.mxList) {
                JSONObject item = new JSONObject();
                item.put("goodsName", mx.xmmc);
                item.put("num", mx.sl);
                item.put("unitPrice", mx.dj);
                item.put("amount", mx.je);
                item.put("taxRate", mx.slv);
                item.put("tax", mx.se);
                items.add(item);
            }
            call.put("items", items);
        } else {
            RedConfirmBillConfirmRequest confirm = (RedConfirmBillConfirmRequest) request;
            taxNo = confirm.nsrsbh;
            call.put("request_path", ("C".equals(confirm.qrlx) ? AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_REVOKE
                    : AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_CONFIRM).getRequestPath());
            call.put("salerTaxNo", confirm.xsfnsrsbh);
            call.put("govRedConfirmBillUuid", confirm.uuid);
            call.put("redConfirmBillNo", confirm.hzqrdbh);
            call.put("confirmType", confirm.qrlx);
        }
        JSONObject answer = TaxPlatform.call(taxNo, call);
        JSONObject data = answer.getJSONObject("data");
        Object typed = data;
        if (data != null && request instanceof RedConfirmBillApplyRequest) {
            RedConfirmBillApplyResponse apply = new RedConfirmBillApplyResponse();
            apply.uuid = data.getString("govRedConfirmBillUuid");
            apply.hzfpxxqrdbh = data.getString("redConfirmBillNo");
            apply.hzqrxxztDm = data.getString("redConfirmBillStatus");
            typed = apply;
        }
        return new LqptResponse(answer.getString("errcode"), answer.getString("description"), typed);
    }
}
