/*
 * Replacement for the other module (kd.imc.bdm): the confirm operation (btn_confirm) of red
 * confirmation bills. The side that must confirm (buyer for status 02, seller for 03) confirms on
 * the tax platform; the bill takes the platform's new status and the confirm date. A refusal ends
 * the operation with the platform's message.
 */
package kd.imc.bdm.common.operation;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.lqpt.service.TaxPlatform;

public class RedConfirmBillConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            JSONObject request = new JSONObject();
            request.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_CONFIRM.getRequestPath());
            request.put("redConfirmBillNo", bill.getString("number"));
            String taxNo = bill.getString("02".equals(bill.getString("confirmstatus")) ? "buyertaxno" : "salertaxno");
            JSONObject answer = TaxPlatform.call(taxNo, request);
            if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
                throw new KDBizException(answer.getString("description"));
            }
            bill.set("confirmstatus", answer.getJSONObject("data").getString("confirmStatus"));
            bill.set("confirmdate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
}
