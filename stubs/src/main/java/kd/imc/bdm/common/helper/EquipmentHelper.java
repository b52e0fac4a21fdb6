/*
 * Replacement for the other module (kd.imc.bdm): the issuing devices (bdm_equipment: number, type,
 * taxno, enable, terminalno) and their invoice rolls (bdm_paper_invoice_roll: equipment,
 * invoicetype, invoicecode, startno, endno).
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.util.InvoiceUtils;

public class EquipmentHelper {

    /** The type of the device with the number; "" for none. */
    public static String getEquipmentTypeByNo(String equipmentNo) {
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_equipment", "type", new QFilter("number", "=", equipmentNo).toArray());
        return equipment == null ? "" : equipment.getString("type");
    }

    /** The device is the seller's and enabled. */
    public static boolean isEnable(Object salerTaxNo, String equipmentNo) {
        return QueryServiceHelper.exists("bdm_equipment", new QFilter("number", "=", equipmentNo)
                .and("taxno", "=", salerTaxNo).and("enable", "=", "1").toArray());
    }

    /** Paper invoices on a tax disc or tax key come from rolls the user chooses. */
    public static boolean checkIsSupportSelectInvoiceRoll(String invoiceType, String equipmentType) {
        return InvoiceUtils.isPaperInvoice(invoiceType)
                && (EquipmentType.GOLD_TAX_DISC.getCode().equals(equipmentType) || EquipmentType.TAX_UKEY.getCode().equals(equipmentType));
    }

    /** The device's rolls of the type. */
    public static PaperInvoiceRollInfoDTO queryPaperInvoiceRollInfo(String invoiceType, String equipmentNo) {
        PaperInvoiceRollInfoDTO info = new PaperInvoiceRollInfoDTO();
        info.setInvoiceType(invoiceType);
        info.setVolumn(new ArrayList<>());
        for (DynamicObject roll : QueryServiceHelper.query("bdm_paper_invoice_roll", "invoicecode,startno,endno",
                new QFilter("equipment", "=", equipmentNo).and("invoicetype", "=", invoiceType).toArray())) {
            info.getVolumn().add(roll.getString("invoicecode") + ":" + roll.getString("startno") + "-" + roll.getString("endno"));
        }
        return info;
    }

    /** Devices that print on their own (the ly server, all-electronic issue): no print confirmation. */
    public static boolean isBlockChainOrHostModeDevice(String issueSource) {
        return EquipmentType.LY_SERVER.getCode().equals(issueSource) || EquipmentType.ALL_E.getCode().equals(issueSource);
    }
}
