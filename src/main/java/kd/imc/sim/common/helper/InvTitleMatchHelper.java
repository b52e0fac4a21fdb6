/*
 * Fills buyer tax numbers, and optionally address and bank, from the organization's saved buyer
 * titles, looked up by buyer name through InvoiceTitleCacheHelper. One overload works on imported
 * row maps; the other works on BillVo objects.
 */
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
            // Rows that already carry a tax number are never changed, and rows without a buyer
            // name are skipped.
            if (StringUtils.isBlank(invoice.get("buyertaxno")) && StringUtils.isNotBlank(buyerName)) {
                DynamicObject title = InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(orgId, buyerName.toString());
                if (title != null) {
                    invoice.put("buyertaxno", title.getString("taxno"));
                }
            }
        }
    }

    /**
     * 按购方名称取组织的购方抬头：填入购方税号；组织设置了补全（iscomplete）时再填地址电话、开户行及账号
     */
    public static void matchInvTitle(List<kd.imc.bdm.common.dto.BillVo> billVos, boolean isPush, DynamicObject invTitleSetting) {
        // A null setting means no completion; isPush is not read.
        boolean complete = invTitleSetting != null && invTitleSetting.getBoolean("iscomplete");
        for (kd.imc.bdm.common.dto.BillVo billVo : billVos) {
            // Unlike the map version, this overwrites any existing tax number whenever a title is
            // found. Bills without an org id or buyer name are skipped.
            DynamicObject title = billVo.getOrgId() == null || StringUtils.isBlank(billVo.getBuyerName()) ? null
                    : InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(billVo.getOrgId(), billVo.getBuyerName());
            if (title == null) {
                continue;
            }
            billVo.setBuyerTaxpayerId(title.getString("taxno"));
            if (complete) {
                billVo.setBuyerAddressAndTel(title.getString("addr"));
                billVo.setBuyerBankAndAccount(title.getString("bank"));
            }
        }
    }
}
