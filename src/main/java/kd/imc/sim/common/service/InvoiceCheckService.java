package kd.imc.sim.common.service;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.InvoiceType;

/**
 * 发票明细校验
 */
public class InvoiceCheckService {

    /**
     * 机动车发票明细（折扣行除外）：数量须为正整数，单价须大于0，单位须为“辆”
     *
     * @param i 行号，从0开始
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String rowType, int i, String num, String price, String unit) {
        if (!InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType) || "1".equals(rowType)) {
            return;
        }
        BigDecimal number = StringUtils.isBlank(num) ? BigDecimal.ZERO : new BigDecimal(num);
        if (number.signum() <= 0 || number.stripTrailingZeros().scale() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行机动车明细的数量须为正整数", "InvoiceCheckService_0", "imc-sim-common"), i + 1));
        }
        if (StringUtils.isBlank(price) || new BigDecimal(price).signum() <= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行机动车明细的单价须大于0", "InvoiceCheckService_1", "imc-sim-common"), i + 1));
        }
        if (!"辆".equals(unit)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行机动车明细的单位须为“辆”", "InvoiceCheckService_2", "imc-sim-common"), i + 1));
        }
    }
}
