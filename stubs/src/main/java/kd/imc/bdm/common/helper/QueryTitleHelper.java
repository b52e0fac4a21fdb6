/*
 * Replacement for the other module (kd.imc.bdm): finds invoice titles (bdm_invice_title_strate) by
 * a part of the buyer's name and hands them to the custom control that lists them.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryTitleHelper {

    public static void queryBuyerTitle(String name, String controlKey, AbstractFormPlugin plugin) {
        List<Map<String, Object>> titles = new ArrayList<>();
        if (name != null && !name.isEmpty()) {
            for (DynamicObject title : QueryServiceHelper.query("bdm_invice_title_strate", "name,taxno",
                    new QFilter("name", "like", "%" + name + "%").toArray())) {
                Map<String, Object> one = new HashMap<>(2);
                one.put("name", title.getString("name"));
                one.put("tax", title.getString("taxno"));
                titles.add(one);
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("buyername", name);
        data.put("titles", titles);
        ((Control) plugin.getView().getControl(controlKey)).setData(data);
    }
}
