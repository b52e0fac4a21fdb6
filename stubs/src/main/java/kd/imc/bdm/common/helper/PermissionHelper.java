/*
 * Replacement for the other module (kd.imc.bdm): a function permission check of the current user
 * and org, which refuses with an error.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

public class PermissionHelper {

    public static void checkPermission(String appId, String entity, ImcPermItemEnum item) {
        RequestContext context = RequestContext.get();
        if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), appId, entity, item.getPermId()) != 1) {
            throw new KDBizException(ResManager.loadKDString("无权限", "PermissionHelper_0", "imc-bdm-common"));
        }
    }

    /** The check for the org given (0 for the current one). */
    public static void checkPermission(String appId, String entity, Long orgId, ImcPermItemEnum item) {
        RequestContext context = RequestContext.get();
        long org = orgId == null || orgId == 0L ? context.getOrgId() : orgId;
        if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), org, appId, entity, item.getPermId()) != 1) {
            throw new KDBizException(ResManager.loadKDString("无权限", "PermissionHelper_0", "imc-bdm-common"));
        }
    }
}
