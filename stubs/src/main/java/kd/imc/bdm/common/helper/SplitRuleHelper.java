/*
 * Replacement for the other module (kd.imc.bdm): the split rules of an organization
 * (bdm_bill_split_rule: org, isdefault "1" for the one a new bill takes).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SplitRuleHelper {

    /** Puts the organization's default split rule in the field when it is empty (or always, unless onlyEmpty). */
    public static void bindSplitRuleByOrg(AbstractFormPlugin plugin, String field, long orgId, boolean onlyEmpty) {
        if (onlyEmpty && StringUtils.isNotBlank(plugin.getModel().getValue(field))) {
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bdm_bill_split_rule", "id,name",
                new QFilter("org", "=", orgId).and("isdefault", "=", "1").toArray());
        if (rule != null) {
            plugin.getModel().setValue(field, rule);
        }
    }
}
