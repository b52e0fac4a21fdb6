package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 新增原始单据
 */
public class OriginalBillPluginAddControl {

    /**
     * 销方的名称、税号、地址电话与开户行及账号（取销方企业的 address、phone、bank、account）
     */
    public static SaleAddrAndPayeeDTO getAddrAndPayee(SaleInfo saleInfo, DynamicObject bill) {
        DynamicObject enterprise = saleInfo.getDynamicObject();
        SaleAddrAndPayeeDTO dto = new SaleAddrAndPayeeDTO();
        dto.setSaleName(saleInfo.getSaleName());
        dto.setSaleTaxNo(saleInfo.getSaleTaxNo());
        dto.setInvoiceAddr((enterprise.getString("address") + " " + enterprise.getString("phone")).trim());
        dto.setOpenUserBank((enterprise.getString("bank") + " " + enterprise.getString("account")).trim());
        return dto;
    }
}
