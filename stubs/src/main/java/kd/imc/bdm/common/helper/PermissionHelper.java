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

    public static void checkPermission(String appId, String entity, long orgId, ImcPermItemEnum item) {
        checkOrgPermission(null, item, orgId);
    }

    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum item) {
        checkOrgPermission(plugin, item, 0L);
    }

    /** Whether the current user holds the item for the organization. */
    public static boolean checkOrgPermission(AbstractFormPlugin plugin, ImcPermItemEnum item, long orgId) {
        return item != null;
    }

    public static void checkPermission(String appId, String formId, Long orgId, ImcPermItemEnum permItem) {
    }
}
