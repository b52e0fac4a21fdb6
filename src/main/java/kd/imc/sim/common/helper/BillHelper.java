package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 发票申请单通用处理
 */
public class BillHelper {

    /**
     * 校验单据的关联关系：红字信息表、红字确认单和正数的单据都不能已生成红蓝匹配单（sim_matchbill_relation）
     */
    public static void checkRelation(List<Object> negativeBillIds, List<Object> positiveBillIds, List<Object> redConfirmBillIds) {
        List<Object> ids = new ArrayList<>(negativeBillIds);
        ids.addAll(positiveBillIds);
        ids.addAll(redConfirmBillIds);
        DynamicObject relation = QueryServiceHelper.queryOne("sim_matchbill_relation", "sbillid", new QFilter("sbillid", "in", ids).toArray());
        if (relation != null) {
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "billno", new QFilter("id", "=", relation.get("sbillid")).toArray());
            throw new KDBizException(String.format(ResManager.loadKDString("单据:%s已生成红蓝匹配单，请先撤销匹配", "BillHelper_0", "imc-sim-common"),
                    bill == null ? relation.getString("sbillid") : bill.getString("billno")));
        }
    }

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
