package kd.imc.sim.formplugin.match;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 负数单据匹配
 */
public class MinusBillMatchHelper {

    /**
     * 已上传的红字确认单把编号回写到匹配单（sim_match_inv_relation：sbillid 匹配单、ssubdetailid 匹配明细、
     * tbillid 确认单）的匹配明细（infocode），再设置其申请单的状态
     */
    public void writebackMatchBillAndSetBillComprehensive(List<DynamicObject> redConfirms) {
        Map<Object, String> numbers = new HashMap<>();
        redConfirms.stream().filter(o -> "1".equals(o.getString("uploadstatus"))).forEach(o -> numbers.put(o.getPkValue(), o.getString("number")));
        if (numbers.isEmpty()) {
            return;
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation", "sbillid,ssubdetailid,tbillid",
                new QFilter("tbillid", "in", numbers.keySet()).toArray());
        Map<Object, String> subNumbers = new HashMap<>();
        relations.forEach(r -> subNumbers.put(r.get("ssubdetailid"), numbers.get(r.get("tbillid"))));
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(relations.stream().map(r -> r.get("sbillid")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        for (DynamicObject matchBill : matchBills) {
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    if (subNumbers.containsKey(sub.getPkValue())) {
                        sub.set("infocode", subNumbers.get(sub.getPkValue()));
                    }
                }
            }
        }
        ImcSaveServiceHelper.save(matchBills);
        BillComprehensiveStatusHelper statusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : matchBills) {
            statusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
        }
    }
}
