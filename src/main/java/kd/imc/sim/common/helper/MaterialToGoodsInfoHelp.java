/*
 * Helpers used when matching invoice detail lines to invoicing items. Two boolean flags are read
 * from the org's invoicing-item config through configFlag. Lookup keys are gathered from detail
 * maps into caller-owned sets so one batch query can follow. A tax classification code is assigned
 * by name containment when no item matched, and an invoiced quantity is converted back to the
 * original quantity.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;

/**
 * 物料、明细与开票项（商品编码）的匹配
 */
public class MaterialToGoodsInfoHelp {

    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp.class);

    /** 组织的开票项设置是否按开票项补全明细（字段 completion） */
    public static boolean getCompletion(long orgId) {
        return configFlag(orgId, "completion");
    }

    /** 补全时是否也补全优惠政策（字段 completionpolicylogo） */
    public static boolean getCompletionPolicylogo(long orgId) {
        return configFlag(orgId, "completionpolicylogo");
    }

    private static boolean configFlag(long orgId, String key) {
        Map<String, Object> config = InvItemConfigHelper.getInvItemConfig(orgId);
        // A missing config or key gives false: String.valueOf(null) is "null", which parses to
        // false, and only "true" in any case yields true.
        return config != null && Boolean.parseBoolean(String.valueOf(config.get(key)));
    }

    /** 收集明细的商品编码、名称和物料类型，用于一次查询 */
    public static void intiQuerySet(Set<String> codeSet, Set<String> nameSet, Set<String> materialTypeSet, List<Map<String, Object>> details) {
        for (Map<String, Object> detail : details) {
            addIfNotBlank(codeSet, detail.get("spbm"));
            addIfNotBlank(nameSet, detail.get("goodsname"));
            addIfNotBlank(materialTypeSet, detail.get("materialtype"));
        }
    }

    private static void addIfNotBlank(Set<String> set, Object value) {
        // Null and blank values are skipped, and the sets drop duplicates, so each code, name or
        // type is queried once.
        if (StringUtils.isNotBlank(value)) {
            set.add(value.toString());
        }
    }

    public static void matchGoodsInfoJournal(Map<String, Object> detail, String spbm, String goodsName) {
        // Only writes an info log with the code and name; the detail map is left unchanged.
        LOGGER.info(String.format("未匹配到开票项，按名称赋码 code:%s name:%s", spbm, goodsName));
    }

    /**
     * 按名称赋税收分类编码：名称包含某税收分类简称的取该编码，记下名称已得的编码
     */
    public static void setGoodsInfoByInstitute(Map<String, Object> detail, Map<String, String> checkGoodsCodeMap) {
        Object goodsName = detail.get("goodsname");
        if (StringUtils.isBlank(goodsName)) {
            return;
        }
        // All tax classification codes are loaded on every call, ordered by number, and the first
        // whose simple name is contained wins. For example, if 101 "chair" and 102 "office chair"
        // both match "office chair", 101 is chosen.
        for (DynamicObject taxCode : BusinessDataServiceHelper.load("bdm_taxclasscode", "number,simplename", null, "number")) {
            String simpleName = taxCode.getString("simplename");
            // Empty simple names are skipped because every string contains "", which would
            // otherwise make the first code match everything.
            if (!simpleName.isEmpty() && goodsName.toString().contains(simpleName)) {
                detail.put("goodscode", taxCode.getString("number"));
                checkGoodsCodeMap.put(goodsName.toString(), taxCode.getString("number"));
                return;
            }
        }
    }

    /** 由开票数量反算原数量；换算率为空或为零时原数量即开票数量 */
    public static BigDecimal gerOriNum(BigDecimal modelNumRate, BigDecimal num) {
        if (num == null) {
            return BigDecimal.ZERO;
        }
        // A missing or zero rate is treated as 1, which avoids division by zero.
        if (modelNumRate == null || modelNumRate.signum() == 0) {
            return num;
        }
        // Divides at 10 decimals, rounding half up, then strips trailing zeros. For example, num
        // 10 and rate 4 gives 2.5000000000, which becomes 2.5; rate 3 gives 3.3333333333.
        return num.divide(modelNumRate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
