/*
 * Checks the tax tail difference of invoice lines: each line's difference between amount × rate
 * and tax is bounded, and so is the signed sum of those differences.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.TailCheckResult;

/**
 * 尾差校验：每行税额与金额×税率之差不超过0.06，全部明细的差额合计不超过1.27
 */
public class TailDifferenceHelper {

    private static final BigDecimal LINE_LIMIT = new BigDecimal("0.06");
    private static final BigDecimal TOTAL_LIMIT = new BigDecimal("1.27");

    public static TailCheckResult checkTailDifference(AbstractFormPlugin plugin, JSONArray items) {
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // E.g. amount 100, rate 0.13 and tax 13.05 give -0.05, which is within the line limit.
            BigDecimal diff = item.getBigDecimal("amount").multiply(item.getBigDecimal("taxrate")).subtract(item.getBigDecimal("tax"));
            if (diff.abs().compareTo(LINE_LIMIT) > 0) {
                // The check stops at the first failing line and reports it by its 1-based number.
                return new TailCheckResult(false, String.format(ResManager.loadKDString("第%s行税额尾差超过0.06",
                        "TailDifferenceHelper_0", "imc-sim-formplugin"), i + 1));
            }
            // The sum keeps signs, so positive and negative differences cancel before the total is
            // compared.
            total = total.add(diff);
        }
        if (total.abs().compareTo(TOTAL_LIMIT) > 0) {
            return new TailCheckResult(false, ResManager.loadKDString("税额尾差合计超过1.27", "TailDifferenceHelper_1", "imc-sim-formplugin"));
        }
        return new TailCheckResult(true, null);
    }
}
