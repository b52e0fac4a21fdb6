/*
 * Stand-in for the host platform (kd.bos): the distributed transaction session of this thread.
 */
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public final class DtxContext {

    private static final ThreadLocal<ECSession> SESSION = new ThreadLocal<>();

    private DtxContext() {
    }

    public static ECSession getDtxSession() {
        return SESSION.get();
    }

    public static void setDtxSession(ECSession session) {
        SESSION.set(session);
    }
}
