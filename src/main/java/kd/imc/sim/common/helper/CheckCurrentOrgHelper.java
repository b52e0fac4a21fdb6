/*
 * Guards actions on selected bills by organization permission. checkSelectRowsCurrentAuthor throws
 * on the first bill whose organization the user lacks the permission item for.
 * checkPermissonAndIsSameOrg runs that check first, then also rejects a selection that spans more
 * than one organization.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 所选单据的组织权限校验
 */
public class CheckCurrentOrgHelper {

    /** 当前用户须有每张单据所属组织的该权限 */
    public static void checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum item, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            if (!PermissionHelper.checkOrgPermission(plugin, item, orgId)) {
                // The message shows the organization's name when the reference is loaded, and the
                // raw id otherwise.
                DynamicObject org = bill.getDynamicObject("orgid");
                throw new KDBizException(String.format(ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据",
                        "CheckCurrentOrgHelper_0", "imc-sim-common"), org == null ? orgId : org.getString("name"), item));
            }
        }
    }

    /** 有权限，且所选单据属于同一组织 */
    public static void checkPermissonAndIsSameOrg(AbstractFormPlugin plugin, ImcPermItemEnum item, DynamicObject[] bills) {
        checkSelectRowsCurrentAuthor(plugin, item, bills);
        // An empty or single-bill array passes, since there is at most one distinct id.
        if (Arrays.stream(bills).map(b -> DynamicObjectUtil.getDynamicObjectLongValue(b.get("orgid"))).distinct().count() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选单据不属于同一组织，请重新选择", "CheckCurrentOrgHelper_1", "imc-sim-common"));
        }
    }
}
