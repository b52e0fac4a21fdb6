/*
 * Keeps workbench state in the form's page cache as JSON strings. Id lists sit under fixed keys,
 * each match bill sits under its own id as key, and bill-to-match-bill relations form an array of
 * sBillId/tBillId objects. Readers return a new empty list when a key is absent or empty.
 * getCacheMatchBillById returns a fresh sim_match_bill even when nothing is cached. Writers
 * replace the whole value, so callers read, change and put it back.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 数电工作台的页面缓存：单据 id（billIdList）、待开发票 id（mergebillPks）、匹配单 id（matchbillPks，每张匹配单以其 id 为键存 JSON）、
 * 单据与匹配单的关系（matchBillRelations）、开出的发票 id
 */
public class AllEBillWorkbenchCacheHelper {

    public static List<String> getCacheBillIdList(AbstractFormPlugin plugin) {
        return list(plugin, "billIdList");
    }

    public static List<String> getCacheMergeBillIdList(AbstractFormPlugin plugin) {
        return list(plugin, "mergebillPks");
    }

    public static List<String> getCacheMatchBillIdList(AbstractFormPlugin plugin) {
        return list(plugin, "matchbillPks");
    }

    /**
     * A null or empty value gives a new mutable ArrayList. Callers such as notExsitMatchBillCancel
     * rely on that to remove items.
     */
    private static List<String> list(AbstractFormPlugin plugin, String key) {
        String value = plugin.getPageCache().get(key);
        return value == null || value.isEmpty() ? new ArrayList<>() : JSON.parseArray(value, String.class);
    }

    /** 开出的发票 id（redInvoiceIdPks 红票、invoiceIdPks 蓝票） */
    public static List<Long> getCacheInvoiceIdList(AbstractFormPlugin plugin, String key) {
        // Same rule as list(), but the elements are Long and the caller picks the key.
        String value = plugin.getPageCache().get(key);
        return value == null || value.isEmpty() ? new ArrayList<>() : JSON.parseArray(value, Long.class);
    }

    /** 缓存中的匹配单（sim_match_bill） */
    public static DynamicObject getCacheMatchBillById(AbstractFormPlugin plugin, long id) {
        // Builds a new object and fills it, entries included, from the cached JSON. The id is set
        // last so that it equals the requested id even if the JSON lacks it.
        String json = plugin.getPageCache().get(String.valueOf(id));
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        if (json != null) {
            DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(json), matchBill, true);
        }
        matchBill.set("id", id);
        return matchBill;
    }

    public static void putCacheMatchBill(AbstractFormPlugin plugin, DynamicObject matchBill) {
        // The key is the primary key as a string, the same key getCacheMatchBillById reads.
        plugin.getPageCache().put(String.valueOf(matchBill.getPkValue()), JSON.toJSONString(DynamicObjectUtil.dynamicObjectToMap(matchBill)));
    }

    /** 单据（sBillId）与匹配单（tBillId）的关系 */
    public static List<BillRelationDTO> getCacheMatchBillRelations(AbstractFormPlugin plugin) {
        List<BillRelationDTO> relations = new ArrayList<>();
        String value = plugin.getPageCache().get("matchBillRelations");
        // A missing key gives no relations. Each element is read as a JSONObject holding "sBillId"
        // and "tBillId" as longs.
        for (Object one : value == null ? new JSONArray() : JSON.parseArray(value)) {
            relations.add(new BillRelationDTO(((JSONObject) one).getLong("sBillId"), ((JSONObject) one).getLong("tBillId")));
        }
        return relations;
    }

    public static void putCacheMatchBillRelations(AbstractFormPlugin plugin, List<BillRelationDTO> relations) {
        JSONArray array = new JSONArray();
        for (BillRelationDTO relation : relations) {
            JSONObject one = new JSONObject();
            one.put("sBillId", relation.getsBillId());
            one.put("tBillId", relation.gettBillId());
            array.add(one);
        }
        // Overwrites the whole array, so a relation left out of the list is gone from the cache.
        plugin.getPageCache().put("matchBillRelations", array.toJSONString());
    }
}
