/*
 * Maintains the pushdownstatus of match bills. changePushStatus counts sub-entry rows under every
 * sim_original_bill_item entry and derives the status from them. writeInfoCode2MatchBill takes red
 * confirmation bills, keeps the uploaded ones, and follows sim_match_inv_relation rows back to the
 * match bills and blue detail lines. It writes each confirmation number into infocode, recomputes
 * each bill's status through changePushStatus, and saves them in one batch.
 */
package kd.imc.sim.common.helper;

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
 * 负数匹配单的下推（发起红字）状态
 */
public class NegativeBillMatchHelper {

    /**
     * 由明细算出匹配单的下推状态pushdownstatus：0未下推，1部分下推，2全部下推。
     * 匹配对象为红字确认单（matchtarget 1、2）时看确认单明细是否已开票（confirmissuestatus 0），
     * 否则看蓝票明细是否已下推（pushstatus 1）
     */
    public static void changePushStatus(DynamicObject matchBill) {
        String target = matchBill.getString("matchtarget");
        // Targets 1 and 2 read confirmsubentryentity and confirmissuestatus; any other target
        // reads subentryentity and pushstatus.
        boolean redConfirm = "1".equals(target) || "2".equals(target);
        int pushed = 0;
        int total = 0;
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            for (DynamicObject sub : item.getDynamicObjectCollection(redConfirm ? "confirmsubentryentity" : "subentryentity")) {
                total++;
                if (redConfirm ? "0".equals(sub.getString("confirmissuestatus")) : "1".equals(sub.getString("pushstatus"))) {
                    pushed++;
                }
            }
        }
        // pushed == 0 is tested first, so a bill with no rows at all (0 of 0) gets "0". For
        // example, 3 of 5 gives "1" and 5 of 5 gives "2".
        matchBill.set("pushdownstatus", pushed == 0 ? "0" : pushed == total ? "2" : "1");
    }

    /**
     * 已上传的红字确认单把编号回写到生成它的匹配单（sim_match_inv_relation：sbillid 匹配单、ssubdetailid 蓝票明细行、
     * tbillid 确认单）的蓝票明细行（infocode），返回这些匹配单
     */
    public DynamicObject[] writeInfoCode2MatchBill(List<DynamicObject> redConfirms) {
        Map<Object, String> numbers = new HashMap<>(redConfirms.size());
        // Keyed by confirmation primary key; unuploaded bills are dropped here.
        redConfirms.stream().filter(o -> "1".equals(o.getString("uploadstatus"))).forEach(o -> numbers.put(o.getPkValue(), o.getString("number")));
        // When nothing is uploaded, no query or save runs.
        if (numbers.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation", "sbillid,ssubdetailid,tbillid",
                new QFilter("tbillid", "in", numbers.keySet()).toArray());
        Map<Object, String> subNumbers = new HashMap<>(relations.size());
        // Maps each blue detail line to its confirmation number; if a line has several relations,
        // the last one read wins.
        relations.forEach(r -> subNumbers.put(r.get("ssubdetailid"), numbers.get(r.get("tbillid"))));
        // Distinct sbillid values make each match bill load once, even when many lines point to
        // it.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(relations.stream().map(r -> r.get("sbillid")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        for (DynamicObject matchBill : matchBills) {
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    // Lines with no relation keep their current infocode.
                    if (subNumbers.containsKey(sub.getPkValue())) {
                        sub.set("infocode", subNumbers.get(sub.getPkValue()));
                    }
                }
            }
            // The status is recomputed on each bill before the single batch save below.
            changePushStatus(matchBill);
        }
        ImcSaveServiceHelper.save(matchBills);
        return matchBills;
    }
}
