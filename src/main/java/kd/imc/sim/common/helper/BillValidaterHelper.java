package kd.imc.sim.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 原始单据校验
 */
public class BillValidaterHelper {

    /**
     * 明细行数：给定行性质时数该行性质的行，未给定时数商品行（折扣行不计）
     */
    public static int countItemNumMethod(DynamicObjectCollection items, String rowType) {
        int count = 0;
        for (DynamicObject item : items) {
            String type = item.getString("rowtype");
            if (rowType == null ? !"1".equals(type) : rowType.equals(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 按组织的销方填入销方税号、名称、地址电话、开户行及账号（导入未填时）；导入的销方税号与组织的不同时报错
     */
    public static void setSaleInfoByTaxNo(List<Map<String, Object>> invoiceList, SaleAddrAndPayeeDTO saleInfo) {
        for (Map<String, Object> invoice : invoiceList) {
            Object taxNo = invoice.get("salertaxno");
            if (StringUtils.isNotBlank(taxNo) && !taxNo.toString().trim().equalsIgnoreCase(saleInfo.getSaleTaxNo())) {
                throw new MsgException(String.format(ResManager.loadKDString("销方税号%1$s与当前组织的销方税号%2$s不一致",
                        "BillValidaterHelper_0", "imc-sim-common"), taxNo, saleInfo.getSaleTaxNo()));
            }
            invoice.put("salertaxno", saleInfo.getSaleTaxNo());
            putIfBlank(invoice, "salername", saleInfo.getSaleName());
            putIfBlank(invoice, "saleraddr", saleInfo.getInvoiceAddr());
            putIfBlank(invoice, "salerbank", saleInfo.getOpenUserBank());
        }
    }

    private static void putIfBlank(Map<String, Object> map, String key, Object value) {
        if (StringUtils.isBlank(map.get(key))) {
            map.put(key, value);
        }
    }
}
