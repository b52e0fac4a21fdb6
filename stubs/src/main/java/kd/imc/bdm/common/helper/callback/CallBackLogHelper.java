/*
 * Replacement for the other module (kd.imc.bdm): callback logs (invsm_callback_log), one for each
 * callback of an invoice to the business system that sent its bill.
 */
package kd.imc.bdm.common.helper.callback;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.CallBackProcessVo;

public class CallBackLogHelper {

    /**
     * A new (unsaved) log of the callback, waiting to be sent (callback_status ""); null when there is
     * no invoice or no system to call back.
     */
    public static DynamicObject createCallBackObj(CallBackProcessVo vo, String issueType, boolean fillIn) {
        DynamicObject invoice = vo.getInvoice();
        if (invoice == null || vo.getSystemSource() == null || vo.getSystemSource().isEmpty()) {
            return null;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invsm_callback_log");
        log.set("callbackno", vo.getCallbackno());
        log.set("invoiceid", invoice.getPkValue());
        log.set("invoicecode", invoice.getString("invoicecode"));
        log.set("invoiceno", invoice.getString("invoiceno"));
        log.set("issuetype", issueType);
        log.set("systemsource", vo.getSystemSource());
        log.set("business_type", vo.getBusinessCode());
        log.set("callback_url", vo.getUrl());
        log.set("isfillin", fillIn);
        log.set("callback_status", "");
        log.set("createtime", new Date());
        return log;
    }
}
