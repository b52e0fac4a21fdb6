package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 单据合并
 */
public class BillMergeHelper {

    /**
     * 明细行税额允许的最大误差：税控设备开具时为 0.06（设置 sim.items_max_tax_diff 可改），数电发票为 0.01
     */
    public BigDecimal getItemsMaxTaxDiff(DynamicObject bill, String equipmentNo) {
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            return new BigDecimal("0.01");
        }
        String value = ImcConfigUtil.getValue("sim", "items_max_tax_diff");
        return StringUtils.isBlank(value) ? new BigDecimal("0.06") : new BigDecimal(value.trim());
    }
}
