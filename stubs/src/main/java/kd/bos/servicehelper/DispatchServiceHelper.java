/*
 * Stand-in for the host platform (kd.bos): calls to a service of another application. The
 * applications can't be had: each call is kept (cloud, app, service, method, parameters) for a run
 * or a test to read, and answers nothing, but the invoice receiving system's FpzsService, answered by
 * its replacement (kd.bos.host.RimServer).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServiceHelper {

    private static final List<Map<String, Object>> CALLS = new ArrayList<>();

    public static synchronized Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("service", cloudId + "." + appId + "." + serviceName + "." + methodName);
        call.put("params", Arrays.asList(params));
        CALLS.add(call);
        return "imc.rim.FpzsService".equals(cloudId + "." + appId + "." + serviceName) ? kd.bos.host.RimServer.call(methodName, params[0]) : null;
    }

    /** The calls made since the last clear. */
    public static synchronized List<Map<String, Object>> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
