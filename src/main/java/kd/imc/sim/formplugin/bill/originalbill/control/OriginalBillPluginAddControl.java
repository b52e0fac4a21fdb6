package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "address,phone,bank,account",
                new QFilter("number", "=", saleInfo.getSaleTaxNo()).toArray());
        SaleAddrAndPayeeDTO dto = new SaleAddrAndPayeeDTO();
        dto.setSaleName(saleInfo.getSaleName());
        dto.setSaleTaxNo(saleInfo.getSaleTaxNo());
        if (enterprise != null) {
            dto.setInvoiceAddr((enterprise.getString("address") + " " + enterprise.getString("phone")).trim());
            dto.setOpenUserBank((enterprise.getString("bank") + " " + enterprise.getString("account")).trim());
        }
        return dto;
    }
}
