/*
 * Replacement for the other module (kd.imc.bdm): callbacks to the receivables system (AR) that
 * pushed a bill. That system can't be had: the callbacks are kept for a run or a test to read, and
 * one without an invoice is refused.
 */
package kd.imc.bdm.common.invoicecallback.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

public class FiBotpCallBackServiceImpl {

    private static final List<CallbackLogVo> SENT = new ArrayList<>();

    /** Callbacks of bills from receivables. */
    public boolean support(CallbackLogVo vo) {
        return BotpHelper.isFromAr(vo.getSystemSource());
    }

    public CallbackResponseVo callBack(CallbackLogVo vo, DynamicObject invoice) {
        if (invoice == null) {
            return new CallbackResponseVo("1", "应收系统未找到发票" + vo.getInvoiceNo());
        }
        synchronized (SENT) {
            SENT.add(vo);
        }
        return new CallbackResponseVo("0", "");
    }

    /** The callbacks that the receivables system took, in order. */
    public static List<CallbackLogVo> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clear() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
