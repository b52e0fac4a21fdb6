/*
 * Stand-in for the host platform (kd.bos): permission checks, which let the current user through.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** Every organization. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
