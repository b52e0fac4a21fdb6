/*
 * Stand-in for the host platform (kd.bos): function permissions; the current user is let through
 * (1 means permitted).
 */
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import java.util.ArrayList;

public class PermissionServiceHelper {

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        // Every argument is ignored and 1 is always returned, unlike the platform, which checks
        // the user's permission.
        return 1;
    }

    /** Every organization. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
