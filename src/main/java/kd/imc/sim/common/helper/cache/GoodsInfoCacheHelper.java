/*
 * Loads an organization's invoicing items whose given field has a value in the given set, and
 * groups them by that field's value read as a string.
 */
package kd.imc.sim.common.helper.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的开票项（bdm_goods_info）
 */
public class GoodsInfoCacheHelper {

    /**
     * 字段取值在给定集合中的开票项，按该字段的值分组
     */
    public static Map<String, List<DynamicObject>> getGoodsInfoList(String field, long orgId, Set<String> values) {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        QFilter filter = new QFilter("org", "=", orgId).and(field, "in", values);
        // Loads id, number, name, taxrate and priority. A value with no matching item gets no key
        // in the map, and no match at all gives an empty map.
        for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", "id,number,name,taxrate,priority", filter.toArray())) {
            map.computeIfAbsent(goods.getString(field), k -> new ArrayList<>()).add(goods);
        }
        return map;
    }
}
