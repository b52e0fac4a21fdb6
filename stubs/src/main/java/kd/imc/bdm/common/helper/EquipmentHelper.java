/*
 * Replacement for the other module (kd.imc.bdm): checks on the tax devices (bdm_tax_equipment:
 * equipmentno, equipmentname, taxno, orgid, enable "1" for a device in use, terminalno the
 * comma-separated numbers of its terminals, limitamount and limitamount_TYPE the amount limit of one
 * invoice, equipmenttype) that tax-control invoices are issued on, and their paper invoice rolls.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.util.InvoiceUtils;

public class EquipmentHelper {

    /** The device of the number (and of the seller's tax number when given), or null. */
    public static DynamicObject getEquipment(Object taxNo, Object equipmentNo) {
        QFilter filter = new QFilter("equipmentno", "=", equipmentNo);
        if (StringUtils.isNotBlank(taxNo)) {
            filter.and(new QFilter("taxno", "=", taxNo));
        }
        return QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmentno,equipmentname,taxno,orgid,enable,terminalno", filter.toArray());
    }

    /** True when the bill's device exists but is out of use. */
    public static boolean isDisableJQBH(Object taxNo, Object equipmentNo) {
        if (StringUtils.isBlank(equipmentNo)) {
            return false;
        }
        DynamicObject equipment = getEquipment(taxNo, equipmentNo);
        return equipment != null && !"1".equals(equipment.getString("enable"));
    }

    /** A tax-control bill's device, when it names one, must be a device of its seller in use. */
    public static void checkIssueOriginalBillJQBH(DynamicObject bill) {
        String invoiceType = bill.getString("invoicetype");
        String jqbh = bill.getString("jqbh");
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper")) || StringUtils.isBlank(jqbh)) {
            return;
        }
        DynamicObject equipment = getEquipment(bill.getString("salertaxno"), jqbh);
        if (equipment == null || !"1".equals(equipment.getString("enable"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s的税控设备%2$s不存在或已禁用，请重新选择",
                    "EquipmentHelper_0", "imc-bdm-common"), bill.getString("billno"), jqbh));
        }
    }

    /** Bills processed together must name the same device. */
    public static void checkJQBH(DynamicObject[] bills) {
        if (Arrays.stream(bills).map(b -> b.getString("jqbh")).distinct().count() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选单据的税控设备不一致，请重新选择", "EquipmentHelper_1", "imc-bdm-common"));
        }
    }

    /** The device must be the seller's, and a terminal number, when given, one of its terminals. */
    public static void checkTerminalNo(String equipmentNo, String taxNo, String terminalNo) {
        DynamicObject equipment = getEquipment(taxNo, equipmentNo);
        if (equipment == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("税号%1$s下不存在税控设备%2$s", "EquipmentHelper_2", "imc-bdm-common"),
                    taxNo, equipmentNo));
        }
        if (StringUtils.isNotBlank(terminalNo) && !Arrays.asList(equipment.getString("terminalno").split(",")).contains(terminalNo)) {
            throw new KDBizException(String.format(ResManager.loadKDString("税控设备%1$s下不存在终端%2$s", "EquipmentHelper_3", "imc-bdm-common"),
                    equipmentNo, terminalNo));
        }
    }

    /** A device reached through the tax device component: gold tax disc, tax disc, tax UKey. */
    public static boolean isComponentDevice(String equipmentType) {
        return kd.imc.bdm.common.constant.EquipmentType.GOLD_TAX_DISC.getCode().equals(equipmentType)
                || kd.imc.bdm.common.constant.EquipmentType.TAX_UKEY.getCode().equals(equipmentType)
                || kd.imc.bdm.common.constant.EquipmentType.TAX_KEY.getCode().equals(equipmentType);
    }

    /** The type (equipmenttype) of the device of the number; "" for none. */
    public static String getEquipmentTypeByNo(String equipmentNo) {
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype", new QFilter("equipmentno", "=", equipmentNo).toArray());
        return equipment == null ? "" : equipment.getString("equipmenttype");
    }

    /** A blockchain (3) or hosted (4) device, reached through the hosting service. */
    public static boolean isBlockChainOrHostModeDevice(String equipmentType) {
        return "3".equals(equipmentType) || "4".equals(equipmentType);
    }

    /** The device is the seller's and in use. */
    public static boolean isEnable(Object salerTaxNo, String equipmentNo) {
        DynamicObject equipment = getEquipment(salerTaxNo, equipmentNo);
        return equipment != null && "1".equals(equipment.getString("enable"));
    }

    /** Paper invoices on a tax disc (1) or tax key (2) come from rolls that the user chooses. */
    public static boolean checkIsSupportSelectInvoiceRoll(String invoiceType, String equipmentType) {
        return InvoiceUtils.isPaperInvoice(invoiceType) && ("1".equals(equipmentType) || "2".equals(equipmentType));
    }

    /** The device's rolls of the type (bdm_paper_invoice_roll: equipment, invoicetype, invoicecode, startno, endno). */
    public static PaperInvoiceRollInfoDTO queryPaperInvoiceRollInfo(String invoiceType, String equipmentNo) {
        PaperInvoiceRollInfoDTO info = new PaperInvoiceRollInfoDTO();
        info.setInvoiceType(invoiceType);
        info.setVolumn(new java.util.ArrayList<>());
        for (DynamicObject roll : QueryServiceHelper.query("bdm_paper_invoice_roll", "invoicecode,startno,endno",
                new QFilter("equipment", "=", equipmentNo).and("invoicetype", "=", invoiceType).toArray())) {
            info.getVolumn().add(roll.getString("invoicecode") + ":" + roll.getString("startno") + "-" + roll.getString("endno"));
        }
        return info;
    }

    /** The device's limit of one invoice for the type (limitamount_TYPE, else limitamount); zero when it has none. */
    public static BigDecimal getDevLimitAmountByInvoiceType(String invoiceType, String equipmentNo) {
        DynamicObject equipment = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "limitamount",
                new QFilter("equipmentno", "=", equipmentNo).toArray());
        if (equipment == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal byType = equipment.getBigDecimal("limitamount_" + invoiceType);
        return byType.signum() > 0 ? byType : equipment.getBigDecimal("limitamount");
    }
}
