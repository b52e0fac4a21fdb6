/*
 * Stand-in for the host platform (kd.bos): a global session of eventual consistency. A service
 * registered in it runs when the session ends; here the session has no end to wait for, so the
 * registered service of the other application runs at once through its replacement
 * (kd.bos.host.OtherApps), and the registration is kept.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.host.OtherApps;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.context.DtxContext;

public final class ECGlobalSession {

    private static final List<String> REGISTERED = new ArrayList<>();

    private ECGlobalSession() {
    }

    public static void begin(String scenesCode, DBRoute route, boolean async) {
        DtxContext.setDtxSession(new ECSession(scenesCode));
    }

    public static void setAsync(boolean async) {
    }

    public static synchronized void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) {
        REGISTERED.add(String.join("/", cloudId, appId, serviceName, branchScenesCode) + " " + param);
        OtherApps.call(cloudId, appId, serviceName, param);
    }

    /** The services registered, in order (for a run or a test to read). */
    public static synchronized List<String> registered() {
        return new ArrayList<>(REGISTERED);
    }
}
