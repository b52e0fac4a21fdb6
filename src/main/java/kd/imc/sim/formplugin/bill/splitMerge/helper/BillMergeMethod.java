/*
 * Groups bills for merging under a string key built from each bill's merge rule and field values;
 * groups appear in the order of their first bill.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据合并分组
 */
public class BillMergeMethod {

    /**
     * 按合并规则把单据分组：同组单据的合并规则相同，且规则所列的表头字段（mergefields，逗号分隔）取值相同；
     * 没有合并规则时按发票种类、购方名称和税号、销方税号分组
     */
    public static LinkedHashMap<String, List<DynamicObject>> getMergeBillMap(DynamicObject[] bills, Map<Object, DynamicObject> mergeRules) {
        LinkedHashMap<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject ruleRef = bill.getDynamicObject("mergerule");
            // A mergerule missing from mergeRules counts as no rule.
            DynamicObject rule = ruleRef == null ? null : mergeRules.get(ruleRef.getPkValue());
            String fields = rule == null ? "invoicetype,buyername,buyertaxno,salertaxno" : rule.getString("mergefields");
            // The key starts with the rule id, so bills under different rules never share a group.
            // For example, rule 7 with mergefields "buyername" gives "7|buyerA", and a bill with
            // no rule gives "|type|name|taxno|salertaxno".
            StringBuilder key = new StringBuilder(rule == null ? "" : String.valueOf(rule.getPkValue()));
            for (String field : fields.split(",")) {
                key.append('|').append(bill.getString(field.trim()));
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(bill);
        }
        return groups;
    }
}
