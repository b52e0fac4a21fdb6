/*
 * Stand-in for the host platform (kd.bos): the current request: user, org and tenant, taken from
 * the system properties host.user, host.username, host.org, host.tenant and host.account.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String userId = System.getProperty("host.user", "1");
    private final String userName = System.getProperty("host.username", "administrator");
    private final long orgId = Long.parseLong(System.getProperty("host.org", "100000"));
    private final String tenantId = System.getProperty("host.tenant", "tenant");
    private final String accountId = System.getProperty("host.account", "account");
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void copyAndSet(RequestContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return traceId;
    }

    /**
     * In this stub this is a fixed local address whatever the request; the platform gives the
     * client's own context path.
     */
    public String getClientFullContextPath() {
        return "http://127.0.0.1/";
    }
}
