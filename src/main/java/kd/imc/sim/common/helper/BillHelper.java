package kd.imc.sim.common.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 单据状态
 */
public class BillHelper {

    /**
     * 新单据的单据状态：设置 表名.billstatus.来源（无则 表名.billstatus），未设置时为已审核
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        String status = ImcConfigUtil.getValue(tableName, "billstatus." + source);
        if (StringUtils.isBlank(status)) {
            status = ImcConfigUtil.getValue(tableName, "billstatus");
        }
        return StringUtils.isBlank(status) ? BillStatusEnum.AUDIT_SUCCESS.getCode() : status;
    }

    /**
     * 单据状态对应的综合状态：暂存 11，已提交 12，已审核或免审核 01
     */
    public static String getComprehensiveStatusByBillStatus(String billStatus) {
        if (BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)) {
            return "11";
        }
        if (BillStatusEnum.IN_AUDIT.getCode().equals(billStatus)) {
            return "12";
        }
        return "01";
    }
}
