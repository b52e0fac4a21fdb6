/*
 * Replacement for the other module (kd.imc.bdm): a function permission check of the current user
 * and org, which refuses with an error.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

public class PermissionHelper {

    public static void checkPermission(String appId, String entity, ImcPermItemEnum item) {
        RequestContext context = RequestContext.get();
        if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), appId, entity, item.getPermId()) != 1) {
            throw new KDBizException(ResManager.loadKDString("无权限", "PermissionHelper_0", "imc-bdm-common"));
        }
    }

    /** The right on the entity of the plug-in's form, in the current org. */
    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum item) {
        checkPermission("sim", plugin.getView().getEntityId(), item);
    }

    /** The right on the entity in the org given. */
    public static void checkPermission(String appId, String entity, long orgId, ImcPermItemEnum item) {
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entity, item.getPermId()) != 1) {
            throw new KDBizException(ResManager.loadKDString("无权限", "PermissionHelper_0", "imc-bdm-common"));
        }
    }
}
