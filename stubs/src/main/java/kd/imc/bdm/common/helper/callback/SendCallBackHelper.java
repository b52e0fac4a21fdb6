/*
 * Replacement for the other module (kd.imc.bdm): settings of the callbacks sent to the systems
 * that asked for a job.
 */
package kd.imc.bdm.common.helper.callback;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class SendCallBackHelper {

    /** Milliseconds a callback may take (setting callback.timeout, else 5000). */
    public static int getCallBackTimeOut() {
        String value = ImcConfigUtil.getValue("callback", "timeout");
        return value == null || value.trim().isEmpty() ? 5000 : Integer.parseInt(value.trim());
    }
}
