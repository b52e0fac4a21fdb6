/*
 * Stand-in for the host platform (kd.bos): function permissions; the current user is let through
 * (1 means permitted).
 */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }
}
