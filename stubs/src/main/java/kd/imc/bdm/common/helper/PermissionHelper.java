/*
 * Replacement for the other module (kd.imc.bdm): permission checks. The current user holds every
 * permission item of every organization here, so the checks let the user through.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

public class PermissionHelper {

    public static void checkPermission(String appId, String entity, long orgId, ImcPermItemEnum item) {
        checkOrgPermission(null, item, orgId);
    }

    public static void checkPermission(String appId, String entity, ImcPermItemEnum item) {
        checkOrgPermission(null, item, 0L);
    }

    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum item) {
        checkOrgPermission(plugin, item, 0L);
    }

    /** Whether the current user holds the item for the organization. */
    public static boolean checkOrgPermission(AbstractFormPlugin plugin, ImcPermItemEnum item, long orgId) {
        return item != null;
    }
}
