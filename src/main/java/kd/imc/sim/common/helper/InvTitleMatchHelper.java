package kd.imc.sim.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;

/**
 * 购方抬头匹配
 */
public class InvTitleMatchHelper {

    /**
     * 未填购方税号的行，按购方名称取组织的购方抬头，填入其税号
     */
    public static void matchInvTitle(List<Map<String, Object>> invoiceList, long orgId) {
        for (Map<String, Object> invoice : invoiceList) {
            Object buyerName = invoice.get("buyername");
            if (StringUtils.isBlank(invoice.get("buyertaxno")) && StringUtils.isNotBlank(buyerName)) {
                DynamicObject title = InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(orgId, buyerName.toString());
                if (title != null) {
                    invoice.put("buyertaxno", title.getString("taxno"));
                }
            }
        }
    }
}
