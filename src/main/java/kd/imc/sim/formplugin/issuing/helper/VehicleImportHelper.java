/*
 * Supports the import of vehicle invoices: it resolves the current organization's tax number,
 * lists that tax number's devices of type 2, and validates each imported row. commonCheck relies
 * on the device set prepared in checkDto, which getJspSet can supply. Failures are written to the
 * import logger.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 机动车发票导入
 */
public class VehicleImportHelper {

    /**
     * 当前组织开票企业的税号
     */
    public static String getCurrentOrgTaxNo() {
        return TaxUtils.getSaleInfoByOrg(RequestContext.get().getOrgId()).getSaleTaxNo();
    }

    /**
     * 税号的金税盘（bdm_tax_equipment 中 equipmenttype 为2）设备编号；给了设备编号时只看该设备
     */
    public static Set<String> getJspSet(String taxNo, String equipmentNo) {
        // Device numbers are matched as strings, and equipmenttype is compared with "2".
        QFilter filter = new QFilter("taxno", "=", taxNo).and("equipmenttype", "=", "2");
        if (StringUtils.isNotBlank(equipmentNo)) {
            // Narrows the query to one device; the set then holds at most that number, or nothing
            // when the device does not belong to the tax number.
            filter.and("equipmentno", "=", equipmentNo);
        }
        Set<String> devices = new LinkedHashSet<>();
        // A LinkedHashSet keeps the query order and drops repeated device numbers.
        QueryServiceHelper.query("bdm_tax_equipment", "equipmentno", filter.toArray()).forEach(d -> devices.add(d.getString("equipmentno")));
        return devices;
    }

    /**
     * 一行导入数据的共同校验：发票种类名称须可识别（通过后换为编码）；导入开票时纸质机动车发票的设备须为当前组织的金税盘；
     * 再按机动车发票参数校验（VehicleInvoiceValidator）；先前的校验（dto）未通过时也不通过。不通过的原因记入日志，返回是否通过
     */
    public static boolean commonCheck(ImportLogger logger, ImportBillData data, AsyncCheckDTO dto, VehicleInvoiceCheckDTO checkDto) {
        JSONObject json = data.getData();
        // The row carries the type description; a null code means the description is not known.
        String invoiceType = InvoiceType.getCodeByDesc(json.getString("invoicetype"));
        String error;
        if (invoiceType == null) {
            error = String.format(ResManager.loadKDString("发票种类%s不存在", "VehicleImportHelper_0", "imc-sim-service"), json.getString("invoicetype"));
        } else if (VehicleInvoiceCheckDTO.From.ISSUE == checkDto.getFrom() && InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)
                && !checkDto.getJspEquipmentNoSet().contains(json.getString("jqbh"))) {
            error = String.format(ResManager.loadKDString("设备编号%s不是当前组织的金税盘", "VehicleImportHelper_1", "imc-sim-service"), json.getString("jqbh"));
        } else {
            // Validation runs on a copy that holds the type code, so the row itself stays
            // untouched if any check fails.
            JSONObject checked = json.clone();
            checked.put("invoicetype", invoiceType);
            DynamicObject vehicle = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
            DynamicObjectUtil.json2DynamicObjectContainItems(checked, vehicle, true);
            try {
                VehicleInvoiceValidator.checkVehicleInvoice(vehicle);
                error = null;
            } catch (MsgException e) {
                // The validator reports failures by throwing; its message becomes the logged
                // reason.
                error = e.getErrorMsg();
            }
        }
        if (error != null) {
            logger.log(data.getStartIndex(), error);
            return false;
        }
        // Only a passing row has its description replaced by the code.
        json.put("invoicetype", invoiceType);
        // A row that passes here still fails when the earlier check in dto failed, and no new log
        // entry is written for it.
        return dto.isSuccess();
    }
}
