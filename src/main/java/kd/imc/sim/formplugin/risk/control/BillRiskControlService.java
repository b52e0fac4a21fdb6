package kd.imc.sim.formplugin.risk.control;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;

/**
 * 开票风险管控（防重放）：开启（配置 sim_risk_control.enable 为 "1"）时，当天已开给同一购方同样价税合计的发票视为重复开票，
 * 需用户确认后才开具
 */
public class BillRiskControlService {

    /**
     * @return 有风险、已弹出确认框（回调 callbackKey）时为 true
     */
    public static boolean riskControl(List<DynamicObject> invoices, String formId, RiskControlRecordConstant.ExecuteActionEnum action,
                                      AbstractFormPlugin plugin, String callbackKey) {
        if (!"1".equals(ImcConfigUtil.getValue("sim_risk_control", "enable"))) {
            return false;
        }
        for (DynamicObject invoice : invoices) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                total = total.add(item.getBigDecimal("amount")).add(item.getBigDecimal("tax"));
            }
            boolean issuedToday = QueryServiceHelper.exists("sim_vatinvoice", new QFilter("buyername", "=", invoice.getString("buyername"))
                    .and("totalamount", "=", total).and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                    .and("issuetime", ">=", DateUtils.trunc(new Date())).toArray());
            if (issuedToday) {
                ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString("今天已给%1$s开具价税合计%2$s的发票，是否继续开票？",
                        "BillRiskControlService_0", "imc-sim-formplugin"), invoice.getString("buyername"), total.toPlainString()), callbackKey);
                plugin.getPageCache().put("riskControlLocked", "1");
                return true;
            }
        }
        return false;
    }

    /** 用户确认继续后解除管控 */
    public static void unlockRiskRecord(AbstractFormPlugin plugin) {
        plugin.getPageCache().remove("riskControlLocked");
    }
}
