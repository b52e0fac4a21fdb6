/*
 * Replacement for the other module (kd.imc.bdm): permission checks on a form and org, which let the
 * current user through.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.ImcPermItemEnum;

public class PermissionHelper {

    public static void checkPermission(String appId, String formId, Long orgId, ImcPermItemEnum permItem) {
    }
}
